// Stand-in for Android WebRTC's MediaStreamTrack: an id and an enabled flag.
package org.webrtc;

public class MediaStreamTrack {
  final String id;
  private volatile boolean enabled = true;

  MediaStreamTrack(String id) {
    this.id = id;
  }

  public boolean enabled() {
    return enabled;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    // Always true, unlike WebRTC's native result.
    return true;
  }
}
