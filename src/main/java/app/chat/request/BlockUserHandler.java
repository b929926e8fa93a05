/*
 * Handles the server's reply to a block-user request on the calling thread. It takes the
 * StatusListener registered under the reply's request id out of CallCounter.listeners, then
 * reports success for code 0 or an error with that code otherwise.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.chat.protocol.CallRequest;
import app.call.core.CallCounter;

public class BlockUserHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            int requestId = r.getInt("requestId");
            StatusListener statusListener = CallCounter.listeners.remove(requestId);
            // Both JSON reads come before the listener is taken. A malformed reply is therefore
            // only logged, and no listener hears about it.
            if (statusListener == null) {
                return;
            }
            if (code == 0) {
                statusListener.onSuccess();
            } else {
                MilatroError error = new MilatroError(code, "Fail to block");
                statusListener.onError(error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
