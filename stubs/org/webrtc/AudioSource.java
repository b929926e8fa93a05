// Stand-in for Android WebRTC's AudioSource: captures nothing.
package org.webrtc;

public class AudioSource {
  AudioSource() {
  }

  /**
   * Frees nothing, unlike WebRTC's native dispose.
   */
  public void dispose() {
  }
}
