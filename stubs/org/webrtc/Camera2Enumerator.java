// Stand-in for Android WebRTC's Camera2Enumerator: the same front and back camera as Camera1Enumerator.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
  public Camera2Enumerator(Context context) {
    super(true);
  }

  public static boolean isSupported(Context context) {
    // Always true, unlike WebRTC, which checks the device's Camera2 support.
    return true;
  }
}
