/*
 * Handles the server's reply to a message-revoke request inline on the calling thread. The
 * matching callback is taken from the client's pending map. On success, the listed message ids are
 * revoked in the local ConversationStore for the conversation and current user, and only then does
 * the callback hear success.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONArray;
import org.json.JSONException;

import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;

public class RevokeMessageHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        CallbackListener callbackListener = null;
        try {
            int code = r.getInt("r");
            int requestId = r.getInt("requestId");
            callbackListener = (CallbackListener) milatroClient.getCallbackListeners().remove(requestId);
            if (code == 0) {
                String convId = r.getString("convId");
                JSONArray msgIds = (JSONArray) r.getObject("msgIds");
                // A missing or empty msgIds skips the store, yet the callback still gets success,
                // with null when msgIds was absent.
                if (msgIds != null && msgIds.length() > 0) {
                    String[] ids = new String[msgIds.length()];
                    // Ids are copied into an array first. A failing read at any index throws
                    // before revokeMessages runs, leaving the store untouched, and the callback
                    // then hears error -1.
                    for (int i = 0; i < msgIds.length(); i++) {
                        ids[i] = msgIds.getString(i);
                    }
                    ConversationStore.getInstance(milatroClient.getContext()).revokeMessages(convId, milatroClient.getUserId(), ids);
                }
                if (callbackListener != null) {
                    // The callback receives the reply's raw JSONArray, not the String[] copy.
                    callbackListener.onSuccess(msgIds);
                }
            } else {
                if (callbackListener != null) {
                    MilatroError error = new MilatroError(code, r.getString("message", ""));
                    callbackListener.onError(error);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callbackListener != null) {
                callbackListener.onError(new MilatroError(-1, e.getMessage()));
            }
        }
    }
}
