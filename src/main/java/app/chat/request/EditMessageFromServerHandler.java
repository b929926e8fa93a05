/*
 * Applies an edit pushed from the server. edit() writes the new content into the stored message
 * for the current user, then reads that message back to announce it as changed. edit() is
 * package-visible and passes JSONException on to its caller, so it expects a packet that has
 * already been parsed.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.messaging.MilatroChange;

import org.json.JSONException;

import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;

/**
 * A participant edited a message: the stored copy takes the new content and the change listener
 * hears UPDATE of it.
 */
public class EditMessageFromServerHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            edit(milatroClient, r);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static void edit(MilatroClient client, CallRequest r) throws JSONException {
        String convId = r.getString("convId");
        String msgId = r.getString("msgId");
        ConversationStore conversationStore = ConversationStore.getInstance(client.getContext());
        conversationStore.updateMessageContent(convId, client.getUserId(), msgId, r.getString("content"));
        // Read back after the update so listeners receive the edited content.
        Replies.change(client, MilatroChange.Type.UPDATE, conversationStore.getMessage(convId, client.getUserId(), msgId));
    }
}
