/*
 * Starts the launcher activity under Robolectric and checks what it hands the React Native
 * instance and how it wakes a locked, dark device for calls; then calls the VoipCall and MyLog
 * native modules as JavaScript would. launch sets the shadow screen state before the activity is
 * built, so the activity sees screen on or off from the start. The anonymous Promise records how a
 * module call settled into promised, which the tests read back afterwards.
 */
package com.elnotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.elnotor.app.module.MyLogModule;
import com.elnotor.app.module.VoipCallModule;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

/** The app as Android starts it and as JavaScript calls its native modules. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * The application Robolectric created; it is also the ReactApplication that owns the React
   * Native host.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds "resolved" or "rejected" and the value or throwable; both stay null until a module
   * settles the promise.
   */
  private final Object[] promised = new Object[2];
  private final Promise promise = new Promise() {
    @Override
    public void resolve(Object value) {
      promised[0] = "resolved";
      promised[1] = value;
    }

    @Override
    public void reject(Throwable throwable) {
      promised[0] = "rejected";
      promised[1] = throwable;
    }
  };

  private ActivityController<DmsActivity> launch(Bundle extras, boolean screenOn) {
    // The screen state is set before the activity starts, so its create step sees it; with the
    // screen off a voip launch wakes the device.
    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(screenOn);
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, DmsActivity.class);
    if (extras != null) {
      intent.putExtras(extras);
    }
    // setup runs the activity through create, start, resume and on to visible.
    return Robolectric.buildActivity(DmsActivity.class, intent).setup();
  }

  private ReactInstanceManager instanceManager() {
    // Tests read the launch options and the current React context from this manager.
    return ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
  }

  private static Bundle bundle(String key, String value) {
    Bundle bundle = new Bundle();
    bundle.putString(key, value);
    return bundle;
  }

  private void assertWokeUp(DmsActivity activity) {
    assertTrue(shadowOf(activity).getShowWhenLocked());
    assertTrue(shadowOf(activity).getTurnScreenOn());
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    // The most recent wake lock must carry this exact tag and still be held.
    assertEquals("com.elnotor.app.cpu", shadowOf(wakeLock).getTag());
    assertTrue(wakeLock.isHeld());
    KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    // A new probe lock's shadow reports the keyguard as disabled.
    assertFalse(shadowOf(km.newKeyguardLock("probe")).isEnabled());
  }

  @Test
  public void launchShowsSplashAndStartsAppWithLaunchOptions() {
    Bundle extras = new Bundle();
    extras.putBundle("voipData", bundle("callId", "c1"));
    extras.putBundle("notification", bundle("title", "hi"));
    extras.putBoolean("fullscreen", true);
    launch(extras, true);

    // The splash is the first dialog shown.
    Dialog splash = ShadowDialog.getShownDialogs().get(0);
    assertTrue(splash.isShowing());
    // The activity starts the React Native app registered as "app" and passes its intent extras on
    // as launch options, nested bundles included.
    assertEquals("app", instanceManager().getAppName());
    Bundle options = instanceManager().getLaunchOptions();
    assertEquals("c1", options.getBundle("voipData").getString("callId"));
    assertEquals("hi", options.getBundle("notification").getString("title"));
    assertTrue(options.getBoolean("fullscreen"));
    // The screen is on, so even with voipData no wake lock is taken.
    assertNull(ShadowPowerManager.getLatestWakeLock());

    launch(null, true);
    // A launch without extras has null launch options, so earlier options don't carry over.
    assertNull(instanceManager().getLaunchOptions());
  }

  @Test
  public void voipLaunchWithScreenOffShowsOverLockScreen() {
    Bundle extras = new Bundle();
    extras.putBundle("voipData", bundle("callId", "c1"));
    assertWokeUp(launch(extras, false).get());
  }

  @Test
  public void newIntentEmitsEventsAndWakesForVoip() {
    ActivityController<DmsActivity> controller = launch(null, false);
    // A plain launch with the screen off takes no wake lock; the wake-up comes only with the voip
    // intent below.
    assertNull(ShadowPowerManager.getLatestWakeLock());
    Intent intent = new Intent();
    intent.putExtra("voipData", bundle("callId", "c2"));
    intent.putExtra("notification", bundle("title", "hi"));
    controller.newIntent(intent);

    ReactContext context = instanceManager().getCurrentReactContext();
    // Each extra becomes one emitted event, written as the key followed by the bundle as JSON, in
    // the order voipData then notification.
    assertEquals(Arrays.asList("voipData {\"callId\":\"c2\"}", "notification {\"title\":\"hi\"}"),
        context.getEmittedEvents());
    assertWokeUp(controller.get());
  }

  @Test
  public void openStartsLaunchActivityWithVoipDataAndResolves() {
    launch(null, true);
    VoipCallModule voipCall =
        (VoipCallModule) instanceManager().getCurrentReactContext().getNativeModule("VoipCall");
    JavaOnlyMap params = new JavaOnlyMap();
    params.putString("callId", "c3");
    voipCall.open(params, promise);

    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(DmsActivity.class.getName(), started.getComponent().getClassName());
    // The params map comes back as the voipData bundle of the started launch activity.
    assertEquals("c3", started.getBundleExtra("voipData").getString("callId"));
    int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
    // Masking with the two flags checks that both are set while allowing others.
    assertEquals(flags, started.getFlags() & flags);
    // Exactly one activity is started, and the promise resolves with null.
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals("resolved", promised[0]);
    assertNull(promised[1]);
  }

  @Test
  public void openRejectsWhenThePackageHasNoLaunchActivity() {
    launch(null, true);
    // Disabling the launcher component leaves the package without a launch activity, so open must
    // reject and start nothing.
    app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, DmsActivity.class),
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    VoipCallModule voipCall =
        (VoipCallModule) instanceManager().getCurrentReactContext().getNativeModule("VoipCall");
    voipCall.open(new JavaOnlyMap(), promise);

    assertEquals("rejected", promised[0]);
    assertNotNull(promised[1]);
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void requestPermissionShowsTheVoipDialog() throws Exception {
    launch(null, true);
    VoipCallModule voipCall =
        (VoipCallModule) instanceManager().getCurrentReactContext().getNativeModule("VoipCall");
    Throwable[] thrown = new Throwable[1];
    // The thread bears the name of React Native's native-modules thread so the module runs as it
    // would from the bridge; an exception on it is kept in thrown rather than lost.
    Thread bridge = new Thread(voipCall::requestPermission, "mqt_native_modules");
    bridge.setUncaughtExceptionHandler((thread, throwable) -> thrown[0] = throwable);
    bridge.start();
    bridge.join();
    assertNull(thrown[0]);
    // Idling the main looper runs whatever the module posted there, which is how the dialog gets
    // shown.
    shadowOf(Looper.getMainLooper()).idle();

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(app.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
    assertEquals(app.getString(R.string.voip_call_message), shadowOf(dialog).getMessage().toString());
    assertEquals(app.getString(R.string.yes),
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

    dialog.dismiss();
    // With no current activity requestPermission shows nothing, so the latest dialog is still the
    // dismissed one.
    instanceManager().getCurrentReactContext().setCurrentActivity(null);
    voipCall.requestPermission();
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void setupSoundEnablesLockScreenSounds() throws Exception {
    launch(null, true);
    ((VoipCallModule) instanceManager().getCurrentReactContext().getNativeModule("VoipCall"))
        .setupSound();
    // setupSound writes 1 to the system setting lockscreen_sounds_enabled.
    assertEquals(1, Settings.System.getInt(app.getContentResolver(), "lockscreen_sounds_enabled"));
  }

  @Test
  public void myLogPrintsTheMessage() {
    launch(null, true);
    MyLogModule myLog =
        (MyLogModule) instanceManager().getCurrentReactContext().getNativeModule("MyLog");
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // System.out is swapped for a buffer and restored in finally, even if println throws.
    System.setOut(new PrintStream(printed, true));
    try {
      myLog.println("hello from JS");
    } finally {
      System.setOut(out);
    }
    // println adds the platform line separator after the message.
    assertEquals("hello from JS" + System.lineSeparator(), printed.toString());
  }
}
