// Stand-in for Android WebRTC's VideoSource: takes no frames from its capturer.
package org.webrtc;

public class VideoSource {
  private final CapturerObserver capturerObserver = new CapturerObserver() {
  };

  VideoSource() {
  }

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  public void dispose() {
  }
}
