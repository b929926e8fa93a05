/*
 * Unsubscribes a remote stream. It disposes the stream's peer connection, marks it destroyed and
 * sends the unsubscribe request, with UnsubscribeAckCallback for the answer. It at once removes
 * the stream by id and its user by user id from the two subscribe maps.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroStream;

public class UnsubscribeTask implements Runnable {
  public final ConferenceConnection conference;
  public final MilatroStream stream;

  public UnsubscribeTask(ConferenceConnection conference, MilatroStream stream) {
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

    this.conference.sendMessage("unsubscribe", this.stream.getId(), new UnsubscribeAckCallback(this));

    this.conference.streamsById.remove(this.stream.getId());
    this.conference.streamsByUserId.remove(this.stream.getUserId());
  }
}
