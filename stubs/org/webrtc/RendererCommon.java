// Stand-in for Android WebRTC's RendererCommon: the renderer's scaling types and event callback.
package org.webrtc;

public class RendererCommon {
  private RendererCommon() {
  }

  public enum ScalingType {
    SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
  }

  /**
   * No callbacks, unlike WebRTC's first-frame and resolution events.
   */
  public interface RendererEvents {
  }
}
