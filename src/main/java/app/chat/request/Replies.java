/*
 * Helpers shared by the reply handlers. reportStatus and the two report overloads turn a reply's r
 * code into onSuccess or onError. The error carries the code and the reply's message, or an empty
 * string when there is none, and a null listener makes them return. change wraps a stored object
 * in a MilatroChange for the client's change listener. strings copies a JSON array into a String
 * array.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.MilatroObject;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONArray;
import org.json.JSONException;

import app.call.core.CallCounter;
import app.chat.protocol.CallRequest;

/**
 * What the reply handlers share: a reply's outcome for the listener that waits for it (r == 0 is
 * success, else the reply's r and message), and a stored change for the client's change listener.
 */
final class Replies {
    private Replies() {
    }

    /** A reply whose only news is its outcome, for the StatusListener waiting under its requestId. */
    static void reportStatus(CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            // The listener is removed rather than read, so a second reply with the same requestId
            // finds none.
            report(CallCounter.listeners.remove(r.getInt("requestId")), code, r);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static void report(StatusListener listener, int code, CallRequest r) {
        if (listener == null) {
            return;
        }
        if (code == 0) {
            listener.onSuccess();
        } else {
            // For example, r = 5 with no message key gives a MilatroError with code 5 and an empty
            // message.
            listener.onError(new MilatroError(code, r.getString("message", "")));
        }
    }

    static void report(CallbackListener listener, int code, CallRequest r, Object result) {
        if (listener == null) {
            return;
        }
        if (code == 0) {
            // The result is passed unchecked through the raw type, so it must match what the
            // listener was registered to receive.
            listener.onSuccess(result);
        } else {
            listener.onError(new MilatroError(code, r.getString("message", "")));
        }
    }

    /** Nothing is told of a change to an object that is not stored (null). */
    static void change(MilatroClient client, MilatroChange.Type type, MilatroObject object) {
        // Both the client's change listener and the object may be null; either one suppresses the
        // event.
        ChangeEventListenter listener = client.getChangeEventListener();
        if (listener != null && object != null) {
            listener.onChangeEvent(new MilatroChange(type, object));
        }
    }

    static String[] strings(JSONArray array) throws JSONException {
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }
}
