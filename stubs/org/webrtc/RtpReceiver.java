// Stand-in for Android WebRTC's RtpReceiver: never created.
package org.webrtc;

public class RtpReceiver {
  private RtpReceiver() {
  }
}
