/*
 * Exposes to JavaScript, as native module MyLog, a println method that writes messages to standard
 * output.
 */
package com.elnotor.app.module;

import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class MyLogModule extends ReactContextBaseJavaModule {

  @ReactMethod
  public void println(String message) {
    System.out.println(message);
  }

  @Override
  public String getName() {
    return "MyLog";
  }
}
