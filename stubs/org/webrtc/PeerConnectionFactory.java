// Stand-in for Android WebRTC's PeerConnectionFactory: makes the stand-in streams, tracks and peer connections.
package org.webrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {
  private PeerConnectionFactory() {
  }

  /**
   * Loads nothing; WebRTC's initialize loads the native library and must come before building a
   * factory.
   */
  public static void initialize(InitializationOptions options) {
  }

  public static Builder builder() {
    return new Builder();
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public MediaStream createLocalMediaStream(String label) {
    return new MediaStream(label);
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(id);
  }

  /**
   * The configuration is ignored, so no ICE server is ever contacted.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
    return new PeerConnection(observer);
  }

  public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
      PeerConnection.Observer observer) {
    return createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), observer);
  }

  public void dispose() {
  }

  public static class InitializationOptions {
    private InitializationOptions() {
    }

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      private Builder() {
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    private Builder() {
    }

    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
      return this;
    }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }
}
