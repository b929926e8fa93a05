/*
 * Hands a get-conversation reply to LoadConversationsTask on the client's executor. The caller's
 * CallbackListener is removed from the client's callback map. On success it is replaced under the
 * same requestId by a wrapper that takes a list and passes on only its first conversation. A
 * nonzero code reports the error at once and starts no task.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

import java.util.List;

import app.chat.protocol.CallRequest;

/**
 * The GET_CONVERSATION reply: one conversation in "listConvs", shaped as CHAT_CONVERSATION_LOAD
 * shapes each. LoadConversationsTask stores it, and the waiting listener hears that conversation.
 */
public class GetConversationHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        replyConversation(milatroClient, r);
    }

    static void replyConversation(MilatroClient client, CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            int requestId = r.getInt("requestId");
            // Final so the anonymous wrapper below can capture it and call it later.
            final CallbackListener callback = client.getCallbackListeners().remove(requestId);
            if (code != 0) {
                Replies.report(callback, code, r, null);
                return;
            }
            // Put back under the same requestId, so the wrapper stands where the original listener
            // was.
            client.getCallbackListeners().put(requestId, new CallbackListener<List<Conversation>>() {
                @Override
                public void onSuccess(List<Conversation> conversations) {
                    // An empty list still reports success, with a null conversation.
                    Replies.report(callback, 0, r, conversations.isEmpty() ? null : conversations.get(0));
                }

                @Override
                public void onError(MilatroError error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            });
            client.getExecutor().execute(new LoadConversationsTask(null, r, client));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
