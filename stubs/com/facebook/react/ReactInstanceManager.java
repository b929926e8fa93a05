// Stand-in for React Native's ReactInstanceManager: creates the ReactApplicationContext with every
// package's native modules, and "runs" the JavaScript app by recording its name and initial props.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
  private final Application application;
  private final List<ReactPackage> packages;
  private ReactApplicationContext currentReactContext;
  private String appName;
  private Bundle launchOptions;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    this.application = application;
    this.packages = packages;
  }

  /**
   * Builds the context right away on this thread and runs no JavaScript, only printing; React
   * Native creates its context in the background.
   */
  void startReactApplication(Activity activity, String appName, Bundle launchOptions) {
    if (currentReactContext == null) {
      ReactApplicationContext context = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : packages) {
        context.addNativeModules(reactPackage.createNativeModules(context));
      }
      currentReactContext = context;
    }
    currentReactContext.setCurrentActivity(activity);
    this.appName = appName;
    this.launchOptions = launchOptions;
    System.out.println("JS runApplication " + appName + " "
        + (launchOptions == null ? "null" : ReactContext.toJson(Arguments.fromBundle(launchOptions))));
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  /** The JavaScript app that was started, for the host. */
  public String getAppName() {
    return appName;
  }

  /** The initial props that the app was started with, for the host. */
  public Bundle getLaunchOptions() {
    return launchOptions;
  }
}
