/*
 * Turns an incoming message packet into a Message via LoadMessagesHandler.message and saves it for
 * the current user. Only then is the insert announced, so listeners reading the store find the
 * message. If building the message throws JSONException, the exception is logged and nothing is
 * announced.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;

import org.json.JSONException;

import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;

/**
 * A new message from another participant: it is stored and the change listener hears INSERT.
 */
public class ChatMessageFromServerHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            Message message = LoadMessagesHandler.message(r.response);
            ConversationStore.getInstance(milatroClient.getContext()).saveMessage(message, milatroClient.getUserId());
            Replies.change(milatroClient, MilatroChange.Type.INSERT, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
