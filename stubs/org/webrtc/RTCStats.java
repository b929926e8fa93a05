// Stand-in for Android WebRTC's RTCStats: one stats object's members by name.
package org.webrtc;

import java.util.Map;

public class RTCStats {
  private final Map<String, Object> members;

  RTCStats(Map<String, Object> members) {
    this.members = members;
  }

  public Map<String, Object> getMembers() {
    return members;
  }
}
