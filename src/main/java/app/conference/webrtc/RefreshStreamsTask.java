package app.conference.webrtc;

import com.milatro.conference.MilatroStream;

/**
 * Posted when the client is in a conference. It reopens a publish connection for every stream in the
 * server-id map.
 */
public class RefreshStreamsTask implements Runnable {
  public final TokenResponseHandler task;

  public RefreshStreamsTask(TokenResponseHandler task) {
    this.task = task;
  }

  @Override
  public void run() {
    for (String streamId : this.task.task.conference.streamsByServerId.keySet()) {
      MilatroStream stream = this.task.task.conference.streamsByServerId.get(streamId);

      ConferenceConnection.createPublishConnection(this.task.task.conference, stream);
    }
  }
}
