// Stand-in for React Native's ReadableMap: a map handed over from JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  /**
   * React Native's ReadableMap also has typed getters.
   */
  HashMap<String, Object> toHashMap();
}
