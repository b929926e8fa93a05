/*
 * Processes the server's answer to an add-participants request. On success each listed user is
 * saved, linked to the conversation unless already a participant, and collected. The waiting
 * callback is then told the result, and the stored conversation is announced as updated. The
 * callback is removed from the client's map by requestId, so each reply reaches it once.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;

/**
 * The ADD_PARTICIPANTS reply: the users "added" are stored as participants, the callback gets
 * them and the change listener hears UPDATE of the stored conversation.
 */
public class AddParticipantsHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            // Removed even when the code is nonzero, so a refused request does not leave its
            // callback registered; a requestId with no entry yields null.
            CallbackListener callback = milatroClient.getCallbackListeners().remove(r.getInt("requestId"));
            List<User> added = new ArrayList<>();
            Conversation conversation = null;
            if (code == 0) {
                String convId = r.getString("convId");
                ConversationStore conversationStore = ConversationStore.getInstance(milatroClient.getContext());
                JSONArray jsUsers = r.response.getJSONArray("added");
                for (int i = 0; i < jsUsers.length(); i++) {
                    JSONObject jsUser = jsUsers.getJSONObject(i);
                    User user = GetUserInfoHandler.saveUser(conversationStore, jsUser);
                    // Skips the insert for users already linked, so a repeated add does not
                    // duplicate the row; the user is still returned in added.
                    if (!conversationStore.hasParticipant(convId, user.getUserId())) {
                        conversationStore.insertParticipant(convId, user.getUserId(), 0, 0, jsUser.optString("role"));
                    }
                    added.add(user);
                }
                // Read after all inserts so the reported conversation includes the new
                // participants; it stays null on failure.
                conversation = conversationStore.getConversation(convId, milatroClient.getUserId());
            }
            Replies.report(callback, code, r, added);
            Replies.change(milatroClient, MilatroChange.Type.UPDATE, conversation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
