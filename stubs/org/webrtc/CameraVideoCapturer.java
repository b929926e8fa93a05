// Stand-in for Android WebRTC's CameraVideoCapturer: a camera capturer that can switch cameras.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
  void switchCamera(CameraSwitchHandler handler);

  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);
  }

  /**
   * Declares none of the camera event callbacks that WebRTC's handler has.
   */
  interface CameraEventsHandler {
  }
}
