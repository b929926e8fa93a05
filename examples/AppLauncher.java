/*
 * Drives the app end to end under Robolectric in one test. System properties set the screen and
 * keyguard state and the launch extras. The launcher intent then takes DmsActivity through its
 * lifecycle, and optional steps deliver a second intent or invoke one native module method by
 * reflection. After the main looper is drained, it prints every activity the app started, every
 * dialog shown, the latest wake lock, the keyguard and window state, and one system setting. call,
 * toMap and putExtras turn the JSON given on the command line into the maps, bundles and promises
 * the app code expects.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.elnotor.app.DmsActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * Starts the app as Android would and calls its native modules as JavaScript would; prints what
 * JavaScript receives and what the app did to the device. Run:
 * mvn -q test -Dtest=AppLauncher [-DvoipData=JSON] [-Dnotification=JSON] [-Dfullscreen=BOOL]
 * [-Dscreen=off] [-DnewIntent=JSON of extras] [-Dmodule=NAME -Dmethod=NAME -Dargs=JSON array]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
    // Any value other than off, including no property at all, leaves the screen on.
    shadowOf(pm).setIsScreenOn(!"off".equals(System.getProperty("screen")));
    // The keyguard is locked exactly when the screen is off, so -Dscreen=off models a locked, dark
    // device.
    shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))
        .setKeyguardLocked(!pm.isScreenOn());

    JSONObject extras = new JSONObject();
    // Each of these must be a JSON object; the JSONObject constructor throws on anything else, so
    // the run fails before launch.
    for (String key : new String[] {"voipData", "notification"}) {
      if (System.getProperty(key) != null) {
        extras.put(key, new JSONObject(System.getProperty(key)));
      }
    }
    if (System.getProperty("fullscreen") != null) {
      // Boolean.parseBoolean yields false for anything but true in any case, so -Dfullscreen=yes
      // gives false.
      extras.put("fullscreen", Boolean.parseBoolean(System.getProperty("fullscreen")));
    }
    // Same action, category and flag as a launcher tap, so the activity sees a normal start that
    // carries the extras.
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(app, DmsActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // setup drives the activity through create, start and resume before any of the steps below
    // run.
    ActivityController<DmsActivity> controller =
        Robolectric.buildActivity(DmsActivity.class, putExtras(launch, extras)).setup();
    Activity activity = controller.get();

    if (System.getProperty("newIntent") != null) {
      // Passed to the running activity's onNewIntent; its extras follow the same JSON rules as the
      // launch extras.
      controller.newIntent(putExtras(new Intent(), new JSONObject(System.getProperty("newIntent"))));
    }
    if (System.getProperty("module") != null) {
      // The module is looked up in the React context that exists after setup; the name must match
      // what the module registers through getName.
      ReactContext context = ((ReactApplication) app).getReactNativeHost()
          .getReactInstanceManager().getCurrentReactContext();
      // args defaults to an empty array, so a method whose only parameter is a Promise needs no
      // -Dargs.
      call(context.getNativeModule(System.getProperty("module")), System.getProperty("method"),
          new JSONArray(System.getProperty("args", "[]")));
    }
    // Runs everything the app posted to the main thread, so its effects are in place before they
    // are printed.
    shadowOf(Looper.getMainLooper()).idle();

    // getNextStartedActivity removes each intent it returns, so the loop prints every start once,
    // in order, and stops on null.
    for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
      // Flags print in hex, e.g. FLAG_ACTIVITY_NEW_TASK alone shows as flags=0x10000000; extras
      // pass through Arguments.fromBundle before being printed.
      System.out.println("started activity " + started.getComponent().getClassName()
          + " flags=0x" + Integer.toHexString(started.getFlags()) + " extras="
          + (started.getExtras() == null ? null : ReactContext.toJson(Arguments.fromBundle(started.getExtras()))));
    }
    // Lists every dialog shown since launch, including ones already dismissed; showing tells which
    // are still up.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog instanceof AlertDialog) {
        AlertDialog alert = (AlertDialog) dialog;
        // Title and message are read from the shadow, the positive button's label from the real
        // dialog.
        System.out.println("dialog AlertDialog title=\"" + shadowOf(alert).getTitle()
            + "\" message=\"" + shadowOf(alert).getMessage() + "\" button=\""
            + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "\" showing=" + alert.isShowing());
      } else {
        // Any dialog that is not an AlertDialog is printed with the label (splash).
        System.out.println("dialog " + dialog.getClass().getSimpleName() + " (splash) showing="
            + dialog.isShowing());
      }
    }
    // The most recently created wake lock, or null if the app made none; held tells whether it is
    // still acquired.
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    System.out.println("wake lock " + (wakeLock == null ? "none"
        : shadowOf(wakeLock).getTag() + " held=" + wakeLock.isHeld()));
    // showWhenLocked and turnScreenOn are what the activity requested through the Activity
    // setters; windowFlags prints the raw window layout flags in hex.
    System.out.println("keyguard enabled=" + shadowOf(km.newKeyguardLock("probe")).isEnabled()
        + " showWhenLocked=" + shadowOf(activity).getShowWhenLocked()
        + " turnScreenOn=" + shadowOf(activity).getTurnScreenOn()
        + " windowFlags=0x" + Integer.toHexString(activity.getWindow().getAttributes().flags));
    // Read straight from the settings provider; null means the app never wrote this key.
    System.out.println("lockscreen_sounds_enabled="
        + Settings.System.getString(app.getContentResolver(), "lockscreen_sounds_enabled"));
  }

  /** Calls a @ReactMethod as the bridge would: JSON objects become ReadableMaps, a Promise last. */
  private static void call(NativeModule module, String name, JSONArray args) throws Exception {
    // Takes the first public method with this name that carries @ReactMethod; the order in which
    // getMethods returns overloads is unspecified.
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(name) || !method.isAnnotationPresent(ReactMethod.class)) {
        continue;
      }
      // JSON arguments are matched by parameter position, so a Promise slot consumes index i too:
      // for (String, Promise) with args ["a"], index 0 gets "a" and index 1 the printing promise.
      Class<?>[] types = method.getParameterTypes();
      Object[] values = new Object[types.length];
      for (int i = 0; i < types.length; i++) {
        if (types[i] == Promise.class) {
          values[i] = new Promise() {
            @Override
            public void resolve(Object value) {
              System.out.println("promise resolve " + value);
            }

            @Override
            public void reject(Throwable throwable) {
              System.out.println("promise reject " + throwable);
            }
          };
        } else {
          // opt returns null past the end of args, so missing trailing arguments arrive as null.
          Object arg = args.opt(i);
          // Nested JSON objects become maps as the bridge passes them, JSON null becomes Java
          // null, and strings, numbers, booleans and arrays pass through unchanged.
          values[i] = arg instanceof JSONObject ? toMap((JSONObject) arg) : arg == JSONObject.NULL ? null : arg;
        }
      }
      // For -Dmodule=M -Dmethod=f -Dargs=[1] this prints "JS calls M.f[1]", since the JSONArray
      // prints as its JSON text.
      System.out.println("JS calls " + module.getName() + "." + name + args);
      // An exception thrown by the module method arrives wrapped in InvocationTargetException and
      // fails the test.
      method.invoke(module, values);
      return;
    }
    // Reached only when no public method matched both the name and the annotation.
    throw new IllegalArgumentException("no @ReactMethod " + name + " in " + module.getName());
  }

  /**
   * Mirrors the bridge's types: every number becomes a double, so 3 arrives as 3.0, and a JSON
   * array is stored as its text.
   */
  private static JavaOnlyMap toMap(JSONObject json) {
    JavaOnlyMap map = new JavaOnlyMap();
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = json.opt(key);
      if (value instanceof JSONObject) {
        map.putMap(key, toMap((JSONObject) value));
      } else if (value instanceof Boolean) {
        map.putBoolean(key, (Boolean) value);
      } else if (value instanceof Number) {
        map.putDouble(key, ((Number) value).doubleValue());
      } else if (value == JSONObject.NULL) {
        map.putNull(key);
      } else {
        map.putString(key, value.toString());
      }
    }
    return map;
  }

  /** JSON objects become Bundle extras, booleans boolean extras, the rest strings. */
  private static Intent putExtras(Intent intent, JSONObject extras) {
    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = extras.opt(key);
      if (value instanceof JSONObject) {
        // A nested object goes through toMap first, so its numbers become doubles inside the
        // Bundle.
        intent.putExtra(key, Arguments.toBundle(toMap((JSONObject) value)));
      } else if (value instanceof Boolean) {
        intent.putExtra(key, (Boolean) value);
      } else {
        // Numbers and JSON null reach the intent as strings, e.g. 5 as "5" and null as "null".
        intent.putExtra(key, String.valueOf(value));
      }
    }
    return intent;
  }
}
