/*
 * Turns a WebRTC stats report into a stream stats sample. It reads bytesReceived from the audio
 * transport entry, stamps the sample with the current time and hands it to the listener of the
 * GetStatsTask that asked.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroStream;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public class StatsCollector implements RTCStatsCollectorCallback {
  public final GetStatsTask holder;

  public StatsCollector(GetStatsTask holder) {
    this.holder = holder;
  }

  @Override
  public void onStatsDelivered(RTCStatsReport report) {
    Map<String, RTCStats> map = report.getStatsMap();
    RTCStats transportStats = map.get("RTCTransport_audio_1");
    Map<String, Object> transport = transportStats.getMembers();

    MilatroStream.MilatroStreamStats stats = new MilatroStream.MilatroStreamStats();
    // The library reports the count as a BigInteger; intValue keeps only its low 32 bits.
    int bytesReceived = ((BigInteger) transport.get("bytesReceived")).intValue();
    stats.bytesReceived = bytesReceived;
    stats.timeStamp = System.currentTimeMillis();
    this.holder.listener.onCallStats(stats);
  }
}
