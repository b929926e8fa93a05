// Stand-in for Android WebRTC's SurfaceViewRenderer: a real SurfaceView that draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  /**
   * Sets up no renderer, where WebRTC's init starts an EGL render thread.
   */
  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
  }

  public void release() {
  }

  public void setMirror(boolean mirror) {
  }

  public void setScalingType(RendererCommon.ScalingType scalingType) {
  }

  public void setEnableHardwareScaler(boolean enabled) {
  }
}
