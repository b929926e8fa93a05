// Stand-in for react-native-splash-screen: show(activity) shows a plain full-screen dialog.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public final class SplashScreen {
  private SplashScreen() {
  }

  /**
   * Unlike the library, this shows no layout and offers no hide().
   */
  public static void show(Activity activity) {
    Dialog splash = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    splash.setCancelable(false);
    splash.show();
  }
}
