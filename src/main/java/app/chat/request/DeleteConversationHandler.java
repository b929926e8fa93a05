/*
 * Completes a delete-conversation request. The waiting status listener is taken from
 * CallCounter.listeners by requestId. On success the conversation is read from the store before it
 * is deleted, so the DELETE change can still carry it. The listener is told the result first, then
 * the change is announced; on failure the conversation stays null.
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
 * The CHAT_DELETE_CONVERSATION reply: on success the stored conversation and its messages go,
 * and the change listener hears DELETE.
 */
public class DeleteConversationHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            StatusListener statusListener = CallCounter.listeners.remove(r.getInt("requestId"));
            Conversation conversation = null;
            if (code == 0) {
                String convId = r.getString("convId");
                ConversationStore conversationStore = ConversationStore.getInstance(milatroClient.getContext());
                // Read before the delete so the change still has the conversation to report.
                conversation = conversationStore.getConversation(convId, milatroClient.getUserId());
                conversationStore.deleteConversation(convId, milatroClient.getUserId());
            }
            Replies.report(statusListener, code, r);
            Replies.change(milatroClient, MilatroChange.Type.DELETE, conversation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
