/*
 * Processes the server's answer to a push-token registration. It decides success from the result
 * code, then removes and notifies the StatusListener registered in CallCounter.listeners under the
 * request id. After that it records the outcome next to the stored token in LocalStorage, under a
 * key built from the app's package name.
 */
package app.chat.request;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.protocol.CallRequest;
import app.call.core.CallCounter;
import app.chat.storage.LocalStorage;

public class PushRegisterTask implements Runnable {

    public final MilatroClient client;
    public final CallRequest response;

    public PushRegisterTask(PushRegisterHandler pushRegisterHandler, CallRequest response, MilatroClient client) {
        this.response = response;
        this.client = client;
    }

    @Override
    public void run() {
        response.parse();
        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            String message = "";
            Context context = client.getContext();
            String packageName = context.getPackageName();
            String prefix = "push_register_" + packageName;
            String tokenInfo = "";

            // result codes 0 and 2 both count as registered
            boolean success = (r == 0) || (r == 2);
            if (success) {
                message = "Push token is registered successfully.";
                tokenInfo = "registered";
            } else {
                message = "Fail to register push token. Package name is not configured.";
                tokenInfo = "fail";
            }
            // A reply with no waiting listener still updates local storage below.
            final StatusListener statusListener = CallCounter.listeners.remove(requestId);
            if (statusListener != null) {
                if (success) {
                    statusListener.onSuccess();
                } else {
                    statusListener.onError(new MilatroError(r, message));
                }
            }

            // Only an existing entry is rewritten: its JSON is read for token, then stored again
            // with tokenInfo set to registered or fail. A stored value without a token field
            // throws after the listener has been told, so only the storage write is lost.
            String v = LocalStorage.getInstance(context).get(prefix);
            if (v != null) {
                String token = new JSONObject(v).getString("token");
                LocalStorage.getInstance(context).put(prefix, token, tokenInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
