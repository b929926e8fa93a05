/*
 * Handles a get-user-info reply. On code 0, saveUser inserts or updates each entry of the users
 * array in ConversationStore. The waiting CallbackListener, removed from the client's map by
 * requestId, gets the list. On failure it gets the error and the list stays empty.
 */
package app.chat.request;

import com.milatro.MilatroClient;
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
 * The GET_USER_INFO reply: its users are stored and go to the waiting CallbackListener.
 */
public class GetUserInfoHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            CallbackListener callback = milatroClient.getCallbackListeners().remove(r.getInt("requestId"));
            // Passed to Replies.report on failure too, where only success uses it.
            List<User> users = new ArrayList<>();
            if (code == 0) {
                JSONArray jsUsers = r.response.getJSONArray("users");
                ConversationStore conversationStore = ConversationStore.getInstance(milatroClient.getContext());
                // A malformed entry throws JSONException and ends the loop. Users saved before it
                // stay stored, and the removed listener is never called.
                for (int i = 0; i < jsUsers.length(); i++) {
                    users.add(saveUser(conversationStore, jsUsers.getJSONObject(i)));
                }
            }
            Replies.report(callback, code, r, users);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Stores a user as the server describes it ({user, displayName, avatarUrl[, role]}). */
    static User saveUser(ConversationStore conversationStore, JSONObject jsUser) throws JSONException {
        String userId = jsUser.getString("user");
        User user = conversationStore.getUser(userId);
        // A user already stored goes through updateUser, so the same id seen twice is not inserted
        // twice.
        boolean isNew = (user == null);
        if (isNew) {
            user = new User(userId);
        }
        // A missing displayName or avatarUrl overwrites the stored value with an empty string,
        // while a missing role leaves the stored role as it was.
        user.setName(jsUser.optString("displayName", ""));
        user.setAvatarUrl(jsUser.optString("avatarUrl", ""));
        if (jsUser.has("role")) {
            user.setRole(jsUser.optString("role"));
        }
        if (isNew) {
            conversationStore.insertUser(user);
        } else {
            conversationStore.updateUser(user);
        }
        return user;
    }
}
