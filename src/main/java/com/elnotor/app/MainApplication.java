/*
 * Gives React Native its host, which is created once with the application and whose package list
 * holds a single AppPackage.
 */
package com.elnotor.app;

import android.app.Application;

import com.elnotor.app.module.AppPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

/**
 * The React Native application: its host lists the package that registers the app's native modules.
 */
public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      // The host asks for this list when it builds its instance; the list it gets cannot be
      // changed.
      return Collections.singletonList(new AppPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }
}
