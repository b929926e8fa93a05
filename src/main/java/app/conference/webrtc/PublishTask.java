/*
 * Publishes a local stream. It registers the stream by id in the published map and stamps it with
 * the client's user and the current time. It attaches media when the stream has none, announces
 * that media is available, then opens the publish peer connection.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroStream;

public class PublishTask implements Runnable {
  public final MilatroStream stream;
  public final ConferenceConnection conference;

  public PublishTask(ConferenceConnection conference, MilatroStream stream) {
    this.conference = conference;
    this.stream = stream;
  }

  @Override
  public void run() {
    conference.streamsByServerId.put(stream.getId(), stream);
    stream.setLocal(true);
    stream.setUserInfo(conference.client.getUserInfo());
    stream.setUserId(conference.client.getUserId());
    stream.setTimestamp(System.currentTimeMillis());

    // When the stream has no media yet, the shared local stream is attached.
    if (stream.getMediaStream() == null) {
      // The lock makes the check and set of initialized one step, so initMedia runs once across
      // concurrent publishes.
      synchronized (conference.lock) {
        if (!ConferenceConnection.initialized) {
          ConferenceConnection.initialized = true;
          conference.initMedia(stream, 0);
        }
      }

      stream.setMediaStream(ConferenceConnection.localStream);
    }
    conference.notifyMediaAvailable(stream);

    ConferenceConnection.createPublishConnection(conference, stream);
  }
}
