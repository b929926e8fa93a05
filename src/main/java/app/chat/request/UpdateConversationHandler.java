/*
 * Handles the reply to a conversation update. The StatusListener and the conversation held in
 * CallCounter under the requestId are both removed. The conversation is stored only on code 0. The
 * listener then hears the outcome, and the change listener hears UPDATE on success.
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
 * The UPDATE_CONVERSATION reply: on success the conversation that Conversation.updateConversation
 * renamed is stored, and the change listener hears UPDATE.
 */
public class UpdateConversationHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            int requestId = r.getInt("requestId");
            StatusListener statusListener = CallCounter.listeners.remove(requestId);
            // Removed on every reply, so a failed update leaves no held conversation behind and
            // nothing is stored for it.
            Conversation conversation = CallCounter.updatingConversations.remove(requestId);
            if (code == 0 && conversation != null) {
                ConversationStore.getInstance(milatroClient.getContext()).updateConversation(conversation);
            }
            Replies.report(statusListener, code, r);
            Replies.change(milatroClient, MilatroChange.Type.UPDATE, code == 0 ? conversation : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
