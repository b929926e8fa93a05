/*
 * Handles the unread-count reply: the CallbackListener removed by requestId gets the count on code
 * 0, or the reply's error otherwise.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

import app.chat.protocol.CallRequest;

/**
 * The CHAT_UNREAD_CONVERSATION_COUNT reply: the waiting CallbackListener gets the count.
 */
public class UnreadConversationCountHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            CallbackListener callback = milatroClient.getCallbackListeners().remove(r.getInt("requestId"));
            // Boxed so it can stay null on failure, when Replies.report ignores it.
            Integer count = null;
            if (code == 0) {
                count = r.getInt("count");
            }
            Replies.report(callback, code, r, count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
