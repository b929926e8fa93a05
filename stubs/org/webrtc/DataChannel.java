// Stand-in for Android WebRTC's DataChannel: never opened.
package org.webrtc;

public class DataChannel {
  private DataChannel() {
  }
}
