/*
 * Tears down the conference's streams and signaling, moving state from disconnecting to
 * disconnected. Subscribed streams are closed, published streams lose their peer connections,
 * every stream map is emptied, and the socket is disconnected and dropped. The shared media
 * sources and factory are left alone.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroStream;

public class DisconnectTask implements Runnable {
  public final ConferenceConnection conference;

  public DisconnectTask(ConferenceConnection conference) {
    this.conference = conference;
  }

  @Override
  public void run() {
    // State is set first so that it reads disconnecting for the whole teardown.
    conference.state = ConferenceConnection.State.kDisconnecting;

    conference.streamsById.clear();

    MilatroStream stream;
    for (String streamId : conference.streamsByUserId.keySet()) {
      stream = conference.streamsByUserId.get(streamId);
      if (stream != null) {
        conference.closeStream(stream);
      }
    }
    conference.streamsByUserId.clear();

    // Each published stream detaches the shared local stream from its peerConnection, which is then
    // disposed and cleared.
    for (String streamId : conference.streamsByServerId.keySet()) {
      stream = conference.streamsByServerId.get(streamId);

      if (stream.peerConnection != null) {
        stream.peerConnection.removeStream(ConferenceConnection.localStream);
        stream.peerConnection.dispose();
        stream.peerConnection = null;
      }
    }
    conference.streamsByServerId.clear();

    if (conference.signalingSender != null) {
      conference.signalingSender.disconnect();
      conference.signalingSender = null;
    }

    conference.state = ConferenceConnection.State.kDisconnected;
  }
}
