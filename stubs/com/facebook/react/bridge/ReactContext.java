// Stand-in for React Native's ReactContext: the app's context, its native modules, the current
// activity and the JavaScript modules; events emitted to JavaScript are printed and kept.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
  private final List<NativeModule> nativeModules = new ArrayList<>();
  private final List<String> emittedEvents = new ArrayList<>();
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  /**
   * Only the device event emitter is given, and it prints and keeps events instead of sending
   * them; React Native returns a proxy for any registered JavaScript module.
   */
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException("no JavaScript module " + jsInterface.getName());
    }
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
      String event = eventName + " " + (data instanceof ReadableMap ? toJson((ReadableMap) data) : data);
      System.out.println("JS event " + event);
      synchronized (emittedEvents) {
        emittedEvents.add(event);
      }
    };
    return jsInterface.cast(emitter);
  }

  /** Each event emitted to JavaScript, as "name data", for the host. */
  public List<String> getEmittedEvents() {
    synchronized (emittedEvents) {
      return new ArrayList<>(emittedEvents);
    }
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public void addNativeModules(List<NativeModule> modules) {
    nativeModules.addAll(modules);
  }

  /** The native module JavaScript knows under this name, or null. */
  public NativeModule getNativeModule(String name) {
    for (NativeModule module : nativeModules) {
      if (module.getName().equals(name)) {
        return module;
      }
    }
    return null;
  }

  public static String toJson(ReadableMap map) {
    return new JSONObject((Map<?, ?>) map.toHashMap()).toString();
  }
}
