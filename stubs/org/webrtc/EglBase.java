// Stand-in for Android WebRTC's EglBase: holds no EGL context.
package org.webrtc;

public class EglBase {
  private final Context context = new Context() {
  };

  private EglBase() {
  }

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }

  public void release() {
  }

  public interface Context {
  }
}
