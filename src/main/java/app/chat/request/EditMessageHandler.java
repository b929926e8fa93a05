/*
 * Handles the reply to an edit request: the waiting StatusListener is removed from
 * CallCounter.listeners by requestId, a code of 0 stores the edit through
 * EditMessageFromServerHandler.edit, and the listener then hears the outcome.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.call.core.CallCounter;
import app.chat.protocol.CallRequest;

/**
 * The CHAT_EDIT_MESSAGE reply: on success the edit is stored as a participant's edit is.
 */
public class EditMessageHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            // The listener is removed on success and failure alike, so a second reply with this
            // requestId finds none.
            StatusListener statusListener = CallCounter.listeners.remove(r.getInt("requestId"));
            if (code == 0) {
                EditMessageFromServerHandler.edit(milatroClient, r);
            }
            Replies.report(statusListener, code, r);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
