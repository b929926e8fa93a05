// Stand-in for Android WebRTC's AudioTrack: a named track that plays nothing.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id);
  }
}
