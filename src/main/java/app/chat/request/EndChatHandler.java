/*
 * Handles the reply to an end-chat request. On code 0 the stored conversation for convId and this
 * user is marked ended and saved. The waiting StatusListener then hears the outcome, and the
 * change listener hears UPDATE.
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
 * The END_CHAT reply: on success the stored conversation is ended and the change listener hears
 * UPDATE.
 */
public class EndChatHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            StatusListener statusListener = CallCounter.listeners.remove(r.getInt("requestId"));
            // Stays null on failure or when no conversation is stored, and Replies.change tells
            // nobody about a null object.
            Conversation conversation = null;
            if (code == 0) {
                ConversationStore conversationStore = ConversationStore.getInstance(milatroClient.getContext());
                conversation = conversationStore.getConversation(r.getString("convId"), milatroClient.getUserId());
                if (conversation != null) {
                    conversation.setEnded(true);
                    conversationStore.updateConversation(conversation);
                }
            }
            // The waiting listener hears the outcome before the change event fires.
            Replies.report(statusListener, code, r);
            Replies.change(milatroClient, MilatroChange.Type.UPDATE, conversation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
