/*
 * Native module VoipCall lets JavaScript bring the app forward for a call. open relaunches the
 * app's launcher activity with the call data under the voipData extra, the key MainActivity reads,
 * and resolves or rejects the promise. setupSound writes a system sound setting, and
 * requestPermission shows a one-button dialog.
 */
package com.elnotor.app.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.elnotor.app.R;

import java.util.concurrent.TimeUnit;

public class VoipCallModule extends ReactContextBaseJavaModule {
  private final String LOG_TAG = getClass().getCanonicalName();

  public VoipCallModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void setupSound() {
    try {
      ContentResolver resolver = getReactApplicationContext().getContentResolver();
      // Writing to Settings.System can throw when the app may not change system settings; the
      // error is only printed, so JavaScript sees no failure.
      Settings.System.putInt(resolver, "lockscreen_sounds_enabled", 1);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @ReactMethod
  public void requestPermission() {
    // The dialog needs an activity and its UI thread; without an activity nothing is shown.
    final Activity activity = getCurrentActivity();
    if (activity == null) {
      return;
    }
    // Dialogs must be built on the UI thread, while React methods run on a separate native-modules
    // thread.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        new AlertDialog.Builder(activity)
          .setTitle(R.string.app_name)
          .setMessage(R.string.voip_call_message)
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
          }).setCancelable(false).show();
      }
    });
  }

  @ReactMethod
  public void open(ReadableMap params, Promise promise) {
    Context context = getReactApplicationContext();
    try {
      Log.d(LOG_TAG, "start activity from voip call");
      Activity activity = getCurrentActivity();
      PackageManager pm = context.getPackageManager();
      String packageName = context.getPackageName();
      // The launcher class is found at run time; with no launch intent the resulting exception is
      // caught below and rejects the promise.
      Class cls = Class.forName(
        pm.getLaunchIntentForPackage(packageName).getComponent().getClassName());
      Intent intent = new Intent(context, cls);
      if (params != null) {
        // Null params leave the extra out, so MainActivity then sees no voip data and neither
        // wakes nor emits.
        intent.putExtra("voipData", Arguments.toBundle(params));
      }
      // SINGLE_TOP lets a running instance on top get onNewIntent instead of a new copy; NEW_TASK
      // allows starting from the application context.
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (activity != null) {
        // Below API 27 a five-second wake lock turns the screen on in place of the activity
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
          activity.setShowWhenLocked(true);
          activity.setTurnScreenOn(true);
        } else {
          PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
          powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
            | PowerManager.ACQUIRE_CAUSES_WAKEUP, packageName).acquire(TimeUnit.SECONDS.toMillis(5));
        }
        activity.startActivity(intent);
      } else {
        context.startActivity(intent);
      }
      // Resolves once the start request is made, not when the activity appears.
      promise.resolve(null);
    } catch (Exception e) {
      Log.e(LOG_TAG, "error", e);
      promise.reject(e);
    }
  }

  @Override
  public String getName() {
    return "VoipCall";
  }
}
