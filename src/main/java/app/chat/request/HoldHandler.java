package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.call.core.CallCounter;
import app.chat.protocol.CallRequest;

/**
 * Handles the hold/unhold reply inline on the calling thread.
 */
public class HoldHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        reportStatus(r);
    }

    /**
     * Hands a reply to the StatusListener registered under its requestId, which is then dropped.
     */
    static void reportStatus(CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            StatusListener statusListener = CallCounter.listeners.remove(r.getInt("requestId"));
            if (statusListener == null) {
                return;
            }
            if (code == 0) {
                statusListener.onSuccess();
            } else {
                statusListener.onError(new MilatroError(code, r.getString("message", "")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
