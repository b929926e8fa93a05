/*
 * Handles a push saying a chat request routed to this agent timed out. The request stored for
 * convId and this user is looked up, removed when found, and sent to the change listener as
 * DELETE.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.MilatroChange;

import org.json.JSONException;

import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;

/**
 * A chat request that this agent left unanswered timed out: it is removed and the change listener
 * hears DELETE.
 */
public class TimeoutRouteToAgentHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            String convId = r.getString("convId");
            ConversationStore conversationStore = ConversationStore.getInstance(milatroClient.getContext());
            // Read before removal so the DELETE event can carry the removed request. When none is
            // stored it stays null, and no event fires.
            ChatRequest chatRequest = conversationStore.getChatRequest(convId, milatroClient.getUserId());
            if (chatRequest != null) {
                conversationStore.removeChatRequest(convId, milatroClient.getUserId());
            }
            Replies.change(milatroClient, MilatroChange.Type.DELETE, chatRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
