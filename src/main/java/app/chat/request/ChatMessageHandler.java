/*
 * Completes a sent chat message. The status listener waiting under requestId is removed from
 * CallCounter.listeners. On success the locally stored copy, found by localDbId, is updated with
 * the server's message id, seq and created values. The listener is told only after that update.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.call.core.CallCounter;
import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;

/**
 * The CHAT_MESSAGE reply: the message stored under localDbId takes the server's id, sequence and
 * time and becomes SENT.
 */
public class ChatMessageHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            // Removed before the code is checked, so the entry is gone whether the send succeeded
            // or not.
            StatusListener statusListener = CallCounter.listeners.remove(r.getInt("requestId"));
            if (code == 0) {
                ConversationStore.getInstance(milatroClient.getContext()).markMessageSent(r.getString("localDbId"),
                        r.getString("msgId"), r.response.getLong("seq"), r.response.getLong("created"));
            }
            Replies.report(statusListener, code, r);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
