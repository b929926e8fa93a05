/*
 * Requests stats for one stream and passes them to the listener. With a peer connection, the
 * request goes through StatsCollector, which reads the listener back from this task. A null stream
 * or a null listener makes the task do nothing.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroStream;

public class GetStatsTask implements Runnable {
  public final MilatroStream stream;
  public final MilatroStream.MilatroStreamStatsListener listener;

  public GetStatsTask(ConferenceConnection conference,
                      MilatroStream stream,
                      MilatroStream.MilatroStreamStatsListener listener) {
    this.stream = stream;
    this.listener = listener;
  }

  @Override
  public void run() {
    if (this.stream == null) {
      return;
    }
    if (this.listener != null) {
      // Without a peer connection, a zero-byte sample stamped now is reported at once.
      if (this.stream.peerConnection != null) {
        // The result arrives later through StatsCollector.onStatsDelivered, not within run.
        this.stream.peerConnection.getStats(new StatsCollector(this));
      } else {
        MilatroStream.MilatroStreamStats stats = new MilatroStream.MilatroStreamStats();
        stats.bytesReceived = 0;
        stats.timeStamp = System.currentTimeMillis();
        this.listener.onCallStats(stats);
      }
    }
  }
}
