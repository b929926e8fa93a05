/*
 * Leaves the room at one of two depths, chosen by removeTracks. Both paths close subscribed
 * streams, dispose published peer connections and drop the signaling socket. With removeTracks
 * true, the shared local stream is first detached from each publish connection, and the maps of
 * published and subscribed streams are kept. With it false, published streams are also closed and
 * the shared audio, video, capturer, factory and EGL resources are released. The room listener
 * then hears of the disconnect.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

public class LeaveRoomTask implements Runnable {
  public final ConferenceConnection conference;
  public final boolean removeTracks;

  public LeaveRoomTask(ConferenceConnection conferenceConnection, boolean removeTracks) {
    this.conference = conferenceConnection;
    this.removeTracks = removeTracks;
  }

  @Override
  public void run() {
    this.conference.state = ConferenceConnection.State.kDisconnecting;

    this.conference.streamsById.clear();

    MilatroStream stream;
    for (String streamId : this.conference.streamsByUserId.keySet()) {
      stream = this.conference.streamsByUserId.get(streamId);
      if (stream != null) {
        this.conference.closeStream(stream);
      }
    }

    for (String streamId : this.conference.streamsByServerId.keySet()) {
      stream = this.conference.streamsByServerId.get(streamId);

      if (stream.peerConnection != null) {
        // The local stream is detached only on the path that keeps the media stack; on the other
        // path that stack is disposed further down.
        if (removeTracks) {
          stream.peerConnection.removeStream(ConferenceConnection.localStream);
        }
        stream.peerConnection.dispose();
        stream.peerConnection = null;
      }
    }

    if (this.conference.signalingSender != null) {
      this.conference.signalingSender.disconnect();
      this.conference.signalingSender = null;
    }

    // Without the flag the whole media stack is torn down as well
    if (!removeTracks) {
      for (String streamId : this.conference.streamsByServerId.keySet()) {
        stream = this.conference.streamsByServerId.get(streamId);

        this.conference.closeStream(stream);
      }
      this.conference.streamsByServerId.clear();
      this.conference.streamsByUserId.clear();

      if (ConferenceConnection.audioSource != null) {
        ConferenceConnection.audioSource.dispose();
        ConferenceConnection.audioSource = null;
      }

      if (ConferenceConnection.videoCapturer != null) {
        // An interrupt while stopping capture is rethrown unchecked. That leaves the capturer,
        // video source, factory and EGL context undisposed and initialized still true.
        try {
          ConferenceConnection.videoCapturer.stopCapture();
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
        ConferenceConnection.videoCapturer.dispose();
        ConferenceConnection.videoCapturer = null;
      }

      if (ConferenceConnection.videoSource != null) {
        ConferenceConnection.videoSource.dispose();
        ConferenceConnection.videoSource = null;
      }

      if (ConferenceConnection.peerConnectionFactory != null) {
        ConferenceConnection.peerConnectionFactory.dispose();
        ConferenceConnection.peerConnectionFactory = null;
      }

      if (this.conference.eglBase != null) {
        this.conference.eglBase.release();
        this.conference.eglBase = null;
      }
      // Resetting this lets PublishTask run initMedia again on the next publish.
      ConferenceConnection.initialized = false;

      if (this.conference.client != null && this.conference.room != null) {
        this.conference.room.setConnected(false);
        MilatroRoomListener roomListener = this.conference.room.getRoomListener();
        if (roomListener != null) {
          roomListener.onRoomDisconnected(this.conference.room);
        }
      }
    }
  }
}
