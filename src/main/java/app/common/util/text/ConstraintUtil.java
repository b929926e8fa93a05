/*
 * Two static helpers: one appends a key/value pair to a caller's WebRTC constraint list, and the
 * other starts a StringBuilder holding the given text.
 */
package app.common.util.text;

import org.webrtc.MediaConstraints;

import java.util.List;

/**
 * Helpers for media constraints and log messages.
 */
public final class ConstraintUtil {
    private ConstraintUtil() {
    }

    public static void addConstraint(String key, String value, List<MediaConstraints.KeyValuePair> list) {
        list.add(new MediaConstraints.KeyValuePair(key, value));
    }

    public static StringBuilder startMessage(String text) {
        return new StringBuilder(text);
    }
}
