/*
 * Handles a push routing a support chat to this agent. A ChatRequest is built from id, convId,
 * customerId, name and created and marked pending. It is stored for this user and announced to the
 * change listener as INSERT.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.MilatroChange;

import org.json.JSONException;

import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;

/**
 * A support chat routed to this agent: it is stored as a pending ChatRequest (AgentResponseTask
 * removes it once answered) and the change listener hears INSERT.
 */
public class RouteToAgentHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            ChatRequest chatRequest = new ChatRequest();
            chatRequest.setId(r.getString("id"));
            chatRequest.setConversationId(r.getString("convId"));
            // customerId and name default to empty strings, while a missing created throws before
            // anything is stored.
            chatRequest.setCustomerId(r.getString("customerId", ""));
            chatRequest.setName(r.getString("name", ""));
            chatRequest.setState(ChatRequest.STATE_PENDING);
            chatRequest.setCreatedAt(r.response.getLong("created"));
            // A new request has never been updated, so updatedAt starts equal to createdAt.
            chatRequest.setUpdatedAt(chatRequest.getCreatedAt());
            ConversationStore.getInstance(milatroClient.getContext()).insertChatRequest(chatRequest, milatroClient.getUserId());
            Replies.change(milatroClient, MilatroChange.Type.INSERT, chatRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
