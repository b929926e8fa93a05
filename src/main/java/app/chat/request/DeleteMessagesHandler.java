/*
 * Completes a delete-messages request. The status listener is removed by requestId. On success the
 * stored messages named in msgIds are removed from conversation convId for the current user. The
 * listener is told the result only after that.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.call.core.CallCounter;
import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;

/**
 * The DELETE_MESSAGES reply: on success the stored copies of the messages it names go.
 */
public class DeleteMessagesHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            // Removed before the code is checked, so the entry is gone whether or not the delete
            // succeeds.
            StatusListener statusListener = CallCounter.listeners.remove(r.getInt("requestId"));
            if (code == 0) {
                ConversationStore.getInstance(milatroClient.getContext()).deleteMessages(r.getString("convId"),
                        milatroClient.getUserId(), Replies.strings(r.response.getJSONArray("msgIds")));
            }
            Replies.report(statusListener, code, r);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
