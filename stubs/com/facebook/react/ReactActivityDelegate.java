// Stand-in for React Native's ReactActivityDelegate: loads the app through the host's
// ReactInstanceManager with the launch options as its initial props.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import javax.annotation.Nullable;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(ReactActivity activity, @Nullable String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  /**
   * Sets no ReactRootView and starts even with a null name, unlike React Native's delegate.
   */
  protected void onCreate(Bundle savedInstanceState) {
    getReactNativeHost().getReactInstanceManager()
        .startReactApplication(activity, mainComponentName, getLaunchOptions());
  }

  @Nullable
  protected Bundle getLaunchOptions() {
    return null;
  }

  protected Activity getPlainActivity() {
    return activity;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost();
  }
}
