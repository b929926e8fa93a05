// Stand-in for React Native's Arguments: converts Bundles to maps for JavaScript and back.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.Map;

import javax.annotation.Nullable;

public final class Arguments {
  private Arguments() {
  }

  public static WritableMap fromBundle(Bundle bundle) {
    JavaOnlyMap map = new JavaOnlyMap();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      if (value == null) {
        map.putNull(key);
      } else if (value instanceof Bundle) {
        map.putMap(key, fromBundle((Bundle) value));
      } else if (value instanceof Boolean) {
        map.putBoolean(key, (Boolean) value);
      } else if (value instanceof Number) {
        map.putDouble(key, ((Number) value).doubleValue());
      } else {
        // Other values, arrays and lists included, become text here, while React Native's
        // fromBundle converts arrays and lists and throws on any other type.
        map.putString(key, value.toString());
      }
    }
    return map;
  }

  @Nullable
  public static Bundle toBundle(@Nullable ReadableMap readableMap) {
    if (readableMap == null) {
      return null;
    }
    return toBundle(readableMap.toHashMap());
  }

  private static Bundle toBundle(Map<?, ?> map) {
    Bundle bundle = new Bundle();
    for (Map.Entry<?, ?> entry : map.entrySet()) {
      String key = entry.getKey().toString();
      Object value = entry.getValue();
      if (value == null) {
        bundle.putString(key, null);
      } else if (value instanceof Map) {
        bundle.putBundle(key, toBundle((Map<?, ?>) value));
      } else if (value instanceof Boolean) {
        bundle.putBoolean(key, (Boolean) value);
      } else if (value instanceof Number) {
        bundle.putDouble(key, ((Number) value).doubleValue());
      } else {
        bundle.putString(key, value.toString());
      }
    }
    return bundle;
  }
}
