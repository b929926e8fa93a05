// Stand-in for Android WebRTC's MediaConstraints: mandatory and optional key/value pairs.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();

  /**
   * Absent from WebRTC's class; the last matching pair wins, mandatory over optional.
   */
  String find(String key) {
    String value = null;
    for (List<KeyValuePair> pairs : List.of(optional, mandatory)) {
      for (KeyValuePair pair : pairs) {
        if (pair.key.equals(key)) {
          value = pair.value;
        }
      }
    }
    return value;
  }

  public static class KeyValuePair {
    final String key;
    final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }
}
