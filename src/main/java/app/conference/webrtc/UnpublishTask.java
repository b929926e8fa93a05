/*
 * Unpublishes a local stream. It disposes the stream's peer connection, marks the stream destroyed
 * and asks the server to unpublish it, with UnpublishAckCallback for the answer. It removes the
 * stream from the published map without waiting for that answer.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroStream;

public class UnpublishTask implements Runnable {
  public final ConferenceConnection conference;
  public final MilatroStream stream;

  public UnpublishTask(ConferenceConnection conference, MilatroStream stream) {
    this.conference = conference;
    this.stream = stream;
  }

  @Override
  public void run() {
    if (this.stream.peerConnection != null) {
      this.stream.peerConnection.dispose();
      this.stream.peerConnection = null;
    }

    this.stream.setDestroyed();

    this.conference.sendMessage("unpublish", this.stream.getId(), new UnpublishAckCallback(this));

    this.conference.streamsByServerId.remove(this.stream.getId());
  }
}
