/*
 * Handles a revoke push. The msgIds array is copied with Replies.strings, and the store marks
 * those messages of convId revoked for this user. Each message is then read back and sent to the
 * change listener as UPDATE.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.messaging.MilatroChange;

import org.json.JSONException;

import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;

/**
 * A participant revoked messages: the stored copies are marked revoked and the change listener
 * hears UPDATE of each.
 */
public class RevokeMessageFromServerHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            String convId = r.getString("convId");
            String[] ids = Replies.strings(r.response.getJSONArray("msgIds"));
            ConversationStore conversationStore = ConversationStore.getInstance(milatroClient.getContext());
            conversationStore.revokeMessages(convId, milatroClient.getUserId(), ids);
            // An id that reads back as null raises no event, since Replies.change skips null.
            for (String id : ids) {
                Replies.change(milatroClient, MilatroChange.Type.UPDATE, conversationStore.getMessage(convId, milatroClient.getUserId(), id));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
