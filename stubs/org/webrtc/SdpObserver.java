// Stand-in for Android WebRTC's SdpObserver.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription description);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
