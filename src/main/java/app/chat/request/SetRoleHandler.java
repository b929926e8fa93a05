/*
 * Handles the reply to a set-role request. On code 0 the role of userId in convId is stored and
 * the conversation is read back. The waiting StatusListener then hears the outcome, and the change
 * listener hears UPDATE.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;

import org.json.JSONException;

import app.call.core.CallCounter;
import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;

/**
 * The CHAT_SET_ROLE reply: on success the participant's stored role changes and the change
 * listener hears UPDATE of the conversation.
 */
public class SetRoleHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            StatusListener statusListener = CallCounter.listeners.remove(r.getInt("requestId"));
            // Null on failure, and also when the conversation is not stored, so no change event
            // fires then.
            Conversation conversation = null;
            if (code == 0) {
                String convId = r.getString("convId");
                ConversationStore conversationStore = ConversationStore.getInstance(milatroClient.getContext());
                conversationStore.updateParticipantRole(convId, r.getString("userId"), r.getString("role"));
                // Read back after the role update, so the event carries the new role.
                conversation = conversationStore.getConversation(convId, milatroClient.getUserId());
            }
            Replies.report(statusListener, code, r);
            Replies.change(milatroClient, MilatroChange.Type.UPDATE, conversation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
