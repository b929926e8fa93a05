/*
 * React Native calls createNativeModules with its context. Each call builds new module instances,
 * and only VoipCallModule is given the context.
 */
package com.elnotor.app.module;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the app's native modules, VoipCall and MyLog.
 */
public class AppPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.asList(new VoipCallModule(reactContext), new MyLogModule());
  }
}
