/*
 * Applies the server's reply to an agent routing request on an executor thread. It reads the
 * request id and result code, then takes the matching pending callback out of the client's
 * callback map. On success it deletes any stored chat request for the conversation and announces
 * the deletion to the change listener. If the agent accepted, the conversation is fetched from the
 * server and the callback is handed on to FetchedConversationCallback. A non-zero code reaches the
 * callback as an error carrying the server's message.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;

public class AgentResponseTask implements Runnable {

    public final MilatroClient client;
    public final CallRequest response;

    public AgentResponseTask(AgentResponseHandler agentResponseHandler, CallRequest response, MilatroClient client) {
        this.response = response;
        this.client = client;
    }

    @Override
    public void run() {
        // Parses the raw reply so that the getters below can read its fields.
        response.parse();
        CallbackListener callback = null;
        try {
            // A JSONException from any read below ends the task with a stack trace, and the
            // callback, once taken, hears it as error -1.
            int requestId = response.getInt("requestId");
            int code = response.getInt("r");
            // The callback is taken out of the pending map by request id, so it cannot be matched
            // again. A null result means no caller is waiting, and any error on this path then
            // goes unreported.
            callback = (CallbackListener) client.getCallbackListeners().remove(requestId);
            if (code == 0) {
                boolean isAccepted = response.getBoolean("answer");
                final ConversationStore conversationStore = ConversationStore.getInstance(client.getContext());
                final ChangeEventListenter changeEventListener = client.getChangeEventListener();
                String convId = response.getString("convId");
                // The pending chat request is looked up per conversation and current user. It is
                // removed, and a DELETE is announced, only if one was stored, whatever the agent
                // answered.
                ChatRequest chatRequest = conversationStore.getChatRequest(convId, client.getUserId());
                if (chatRequest != null) {
                    conversationStore.removeChatRequest(convId, client.getUserId());
                    if (changeEventListener != null) {
                        changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, chatRequest));
                    }
                }
                // On acceptance the callback is not called here; it travels inside
                // FetchedConversationCallback with the fetch of convId. When the answer is false,
                // the callback receives nothing on this path.
                if (isAccepted) {
                    client.getConversationFromServer(convId, new FetchedConversationCallback(this, callback));
                }
            } else {
                if (callback != null) {
                    // Falls back to an empty message when the reply carries none.
                    String message = response.getString("message", "");
                    MilatroError error = new MilatroError(code, message);
                    callback.onError(error);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(new MilatroError(-1, e.getMessage()));
            }
        }
    }
}
