/*
 * Handles a message-load reply. replyMessages removes the waiting CallbackListener by requestId.
 * On code 0 it turns each msgs entry into a Message through message, saves it for this user and
 * collects it in array order. The listener then gets the list, or the reply's error.
 * GetMessagesInfoHandler reuses replyMessages.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;

/**
 * The CHAT_MESSAGE_LOAD reply: its messages ("msgs", in the order asked for) are stored and go to
 * the CallbackListener waiting under its requestId.
 */
public class LoadMessagesHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        replyMessages(milatroClient, r);
    }

    static void replyMessages(MilatroClient client, CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            // Removed before parsing, so a JSONException later leaves the listener unregistered
            // and never called.
            CallbackListener callback = client.getCallbackListeners().remove(r.getInt("requestId"));
            List<Message> messages = new ArrayList<>();
            if (code == 0) {
                JSONArray msgs = r.response.getJSONArray("msgs");
                ConversationStore conversationStore = ConversationStore.getInstance(client.getContext());
                for (int i = 0; i < msgs.length(); i++) {
                    // Each message is saved before it is added, so the returned list holds only
                    // messages that reached the store.
                    Message message = message(msgs.getJSONObject(i));
                    conversationStore.saveMessage(message, client.getUserId());
                    messages.add(message);
                }
            }
            Replies.report(callback, code, r, messages);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** A message as the server sends it; a new one is SENT. */
    static Message message(JSONObject json) throws JSONException {
        Message message = new Message();
        message.id = json.getString("msgId");
        message.conversationId = json.getString("convId");
        message.senderId = json.getString("sender");
        // msgId, convId, sender, seq, type and created are required, and a missing one throws
        // JSONException. content, revoked and deleted fall back to an empty string or false.
        message.sequence = json.getLong("seq");
        message.type = json.getInt("type");
        message.content = json.optString("content");
        message.createdAt = json.getLong("created");
        message.revoked = json.optBoolean("revoked");
        message.deleted = json.optBoolean("deleted");
        // Every message built from the server's JSON is marked SENT.
        message.state = Message.State.SENT.getValue();
        return message;
    }
}
