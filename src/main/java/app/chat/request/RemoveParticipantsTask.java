/*
 * Applies the server's reply to a remove-participants request. On success it deletes the listed
 * users from the conversation's participant rows and drops them from the locally stored
 * Conversation. It marks that conversation as left when the current user is among them, then saves
 * it. The callback, taken from the client's pending map by request id, receives the removed users,
 * and the change listener then hears an UPDATE if a local conversation exists. A non-zero code
 * gives the callback an error carrying the server's message.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;

public class RemoveParticipantsTask implements Runnable {

    public final MilatroClient client;
    public final CallRequest response;

    public RemoveParticipantsTask(RemoveParticipantsHandler removeParticipantsHandler, CallRequest response, MilatroClient client) {
        this.response = response;
        this.client = client;
    }

    @Override
    public void run() {
        response.parse();
        CallbackListener callback = null;
        try {
            final int code = response.getInt("r");
            final int requestId = response.getInt("requestId");
            callback = (CallbackListener) client.getCallbackListeners().remove(requestId);

            if (code == 0) {
                final String convId = response.getString("convId");
                final ConversationStore conversationStore = ConversationStore.getInstance(client.getContext());
                // Each "removed" entry needs a "user" field. A missing one throws JSONException
                // before anything is stored, and the callback hears error -1.
                JSONArray jsArr = (JSONArray) response.getObject("removed");
                if (jsArr == null) {
                    jsArr = new JSONArray();
                }
                // participants[i] lines up with the i-th removed entry, so the array passed to
                // removeParticipants has one id per entry.
                String[] participants = new String[jsArr.length()];
                List<User> removedParticipants = new ArrayList<>();

                boolean isSelfRemoved = false;
                Conversation conversation = conversationStore.getConversation(convId, client.getUserId());
                // When no conversation is stored, localParticipants stays null. Only the
                // participant rows are then removed, and no UPDATE is sent.
                List<User> localParticipants = null;
                if (conversation != null) {
                    localParticipants = conversation.getParticipants();
                }
                for (int i = 0; i < jsArr.length(); i++) {
                    JSONObject jsUser = jsArr.getJSONObject(i);
                    String p = jsUser.getString("user");
                    if (p.equals(client.getUserId())) {
                        isSelfRemoved = true;
                    }
                    participants[i] = p;
                    String displayName = jsUser.optString("displayName");
                    String avatarUrl = jsUser.optString("avatarUrl");
                    // Removed users are built fresh from the reply's displayName and avatarUrl,
                    // which become empty strings when absent; the stored User rows are not read.
                    User user = new User(p);
                    user.setName(displayName);
                    user.setAvatarUrl(avatarUrl);
                    removedParticipants.add(user);
                    if (localParticipants != null) {
                        // Only the first local participant with this id is removed. The loop stops
                        // there, so the indices that shift after remove(j) are never visited.
                        for (int j = 0; j < localParticipants.size(); j++) {
                            if (p.equals(localParticipants.get(j).getUserId())) {
                                localParticipants.remove(j);
                                break;
                            }
                        }
                    }
                }

                conversationStore.removeParticipants(convId, participants);
                // Self-removal changes the state only when a local conversation exists. The
                // trimmed participant list is saved with it in either case.
                if (isSelfRemoved) {
                    if (conversation != null) {
                        conversation.setState(Conversation.STATE_LEFT);
                    }
                }
                if (conversation != null) {
                    conversation.setParticipants(localParticipants);
                    conversationStore.updateConversation(conversation);
                }

                // The callback is told before the change listener is.
                if (callback != null) {
                    callback.onSuccess(removedParticipants);
                }
                final ChangeEventListenter changeEventListener = client.getChangeEventListener();
                if (changeEventListener != null && conversation != null) {
                    changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                }

            } else {
                // The message falls back to empty when the reply carries none.
                String message = response.getString("message", "");
                if (callback != null) {
                    MilatroError error = new MilatroError(code, message);
                    callback.onError(error);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(new MilatroError(-1, e.getMessage()));
            }
        }
    }
}
