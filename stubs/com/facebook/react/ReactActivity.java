// Stand-in for React Native's ReactActivity (React Native's native libraries can't run here): an
// Activity whose delegate starts the React app from the ReactApplication's host.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private final ReactActivityDelegate delegate = createReactActivityDelegate();

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  /**
   * Only onCreate reaches the delegate here; React Native's ReactActivity also forwards resume,
   * pause, destroy and new intents to it.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate.onCreate(savedInstanceState);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
  }

  protected final ReactNativeHost getReactNativeHost() {
    return delegate.getReactNativeHost();
  }
}
