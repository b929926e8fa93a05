// Stand-in for Android WebRTC's Camera1Enumerator: one front and one back camera that capture nothing.
package org.webrtc;

import android.content.Context;

public class Camera1Enumerator implements CameraEnumerator {
  private static final String FRONT = "front";
  private static final String BACK = "back";

  public Camera1Enumerator(boolean captureToTexture) {
  }

  @Override
  public String[] getDeviceNames() {
    return new String[] {FRONT, BACK};
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return FRONT.equals(deviceName);
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    if (!FRONT.equals(deviceName) && !BACK.equals(deviceName)) {
      return null;
    }
    return new Capturer(isFrontFacing(deviceName));
  }

  private static final class Capturer implements CameraVideoCapturer {
    private volatile boolean front;

    Capturer(boolean front) {
      this.front = front;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
    }

    /**
     * No frames ever reach the observer here.
     */
    @Override
    public void startCapture(int width, int height, int framerate) {
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
      return false;
    }

    /**
     * Flips front and back at once on the calling thread; WebRTC's capturer switches on its camera
     * thread and reports back later.
     */
    @Override
    public void switchCamera(CameraSwitchHandler handler) {
      front = !front;
      if (handler != null) {
        handler.onCameraSwitchDone(front);
      }
    }
  }
}
