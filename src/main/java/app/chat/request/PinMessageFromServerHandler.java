/*
 * Applies a pin from a push, and through pin also from a successful pin reply. The stored
 * conversation for convId and this user takes msgId as its pinned message and is saved, then the
 * change listener hears UPDATE.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;

import org.json.JSONException;

import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;

/**
 * A participant pinned a message ("" unpins): the stored conversation takes it and the change
 * listener hears UPDATE.
 */
public class PinMessageFromServerHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            pin(milatroClient, r);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static void pin(MilatroClient client, CallRequest r) throws JSONException {
        ConversationStore conversationStore = ConversationStore.getInstance(client.getContext());
        Conversation conversation = conversationStore.getConversation(r.getString("convId"), client.getUserId());
        if (conversation != null) {
            conversation.setPinnedMsgId(r.getString("msgId"));
            conversationStore.updateConversation(conversation);
        }
        // When no conversation is stored it stays null, so no event fires.
        Replies.change(client, MilatroChange.Type.UPDATE, conversation);
    }
}
