// Stand-in for Android WebRTC's RTCStatsCollectorCallback.
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
