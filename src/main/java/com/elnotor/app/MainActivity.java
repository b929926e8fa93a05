/*
 * Hosts the React Native component "app" and passes call and notification data from intents to
 * JavaScript. On a cold start the delegate copies the voip, notification and fullscreen extras
 * into launch options, and onCreate wakes the screen when voip data is present. On a later intent,
 * onNewIntent sends each bundle as a device event through emit, which retries until the React
 * context exists, and wakes the screen for voip data.
 */
package com.elnotor.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class MainActivity extends ReactActivity {

  /**
   * Extra keys read from intents; the same strings serve as launch-option keys and, for the first
   * two, as JavaScript event names.
   */
  private static final String VOIP_DATA_KEY = "voipData";
  private static final String NOTIFICATION_DATA_KEY = "notification";
  private static final String FULLSCREEN_DATA_KEY = "fullscreen";

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  @Override
  protected String getMainComponentName() {
    return "app";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // wake the device when launched for a voip call
    Intent intent = getIntent();
    Bundle bundle = intent != null ? intent.getExtras() : null;
    // Only the key's presence is checked here; the voip bundle itself reaches JavaScript through
    // the delegate's launch options.
    if (bundle != null && bundle.containsKey(VOIP_DATA_KEY)) {
      wakeUp();
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The two bundles are checked separately, so one intent carrying both sends two events.
    Bundle bundle = intent != null ? intent.getExtras() : null;
    Bundle voipData = bundle != null ? bundle.getBundle(VOIP_DATA_KEY) : null;
    if (voipData != null){
      emit(VOIP_DATA_KEY, voipData);
      // Runs right after emit returns, even when emit has only scheduled a retry.
      wakeUp();
    }
    Bundle notificationData = bundle != null ? bundle.getBundle(NOTIFICATION_DATA_KEY) : null;
    if (notificationData != null) {
      emit(NOTIFICATION_DATA_KEY, notificationData);
    }
  }

  /**
   * Returns a delegate that passes the voip, notification and fullscreen extras
   * of the launch intent to JavaScript as launch options.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new MainActivityDelegate(this, getMainComponentName());
  }

  private static class MainActivityDelegate extends ReactActivityDelegate {
    /**
     * Stays null when the launch intent has no extras, and getLaunchOptions then returns null.
     */
    private Bundle launchOptions;

    public MainActivityDelegate(ReactActivity activity, @Nullable String mainComponentName) {
      super(activity, mainComponentName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      // Must run before super.onCreate, because the parent loads the React app there and reads
      // getLaunchOptions while doing so.
      Bundle bundle = getPlainActivity().getIntent().getExtras();
      if (bundle != null) {
        launchOptions = new Bundle();
        if (bundle.containsKey(VOIP_DATA_KEY)) {
          launchOptions.putBundle(VOIP_DATA_KEY, bundle.getBundle(VOIP_DATA_KEY));
        }
        if (bundle.containsKey(NOTIFICATION_DATA_KEY)) {
          launchOptions.putBundle(NOTIFICATION_DATA_KEY, bundle.getBundle(NOTIFICATION_DATA_KEY));
        }
        if (bundle.containsKey(FULLSCREEN_DATA_KEY)) {
          // getBoolean yields false when the stored value is not a boolean.
          launchOptions.putBoolean(FULLSCREEN_DATA_KEY, bundle.getBoolean(FULLSCREEN_DATA_KEY));
        }
      }
      super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    protected Bundle getLaunchOptions() {
      return launchOptions;
    }
  }

  /**
   * Does nothing if the screen is already on; otherwise it turns the screen on and lifts the lock
   * screen, each step tried on its own.
   */
  private void wakeUp() {
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    if (pm.isScreenOn()) {
      return;
    }
    // From API 27 the activity's own lock-screen settings are set as well; the window flags below
    // are added on every version.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
    getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    String packageName = getPackageName();
    try {
      // ACQUIRE_CAUSES_WAKEUP switches the screen on as the lock is taken, and the ten-second
      // timeout ends the lock without a release call.
      int level = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
      pm.newWakeLock(level, packageName).acquire(TimeUnit.SECONDS.toMillis(10));
    } catch (Exception ignored) {
    }
    try {
      // A CPU-only lock with the package name plus ".cpu" as tag, e.g. "vn.clinicdesk.dmsapp.cpu",
      // keeps processing alive for the same ten seconds.
      String tag = String.format("%s.cpu", packageName);
      pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag).acquire(TimeUnit.SECONDS.toMillis(10));
    } catch (Exception ignored) {
    }
    try {
      KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
      km.newKeyguardLock(packageName).disableKeyguard();
      // requestDismissKeyguard exists only from API 26, so older versions rely on disableKeyguard
      // alone.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        km.requestDismissKeyguard(this, null);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns early on a null key or null params. Otherwise, until the React context exists, the
   * event is tried again every two seconds on the main looper, which is never blocked meanwhile.
   */
  private void emit(final String key, final Bundle params) {
    if (key == null || params == null) {
      return;
    }
    // wait until the React context is ready
    if (getReactNativeHost() == null
      || getReactNativeHost().getReactInstanceManager() == null
      || getReactNativeHost().getReactInstanceManager().getCurrentReactContext() == null) {
      // The retry reuses the captured key and params, so the event arrives unchanged once a later
      // attempt finds the context; attempts have no limit.
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          emit(key, params);
        }
      }, 2000);
      return;
    }
    // Arguments.fromBundle turns the bundle into the map JavaScript receives as the payload of the
    // event named by key.
    getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(key, Arguments.fromBundle(params));
  }
}
