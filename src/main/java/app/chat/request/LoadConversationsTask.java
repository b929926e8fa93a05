/*
 * Turns the server's reply to a conversation-list request into Conversation objects, stores them
 * with their participants, and reports the list. For each entry in listConvs it builds a
 * Conversation and upserts every participant's User and participant row. It then derives the last
 * message's delivery state from the participants' sequence numbers. Next it inserts the
 * conversation, or reconciles it with the stored copy by update time. The list is sorted with
 * ConversationUpdateComparator and passed to the callback taken by request id; a non-zero code or
 * bad JSON reaches that callback as an error instead.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;

public class LoadConversationsTask implements Runnable {

    public final MilatroClient client;
    public final CallRequest response;

    public LoadConversationsTask(LoadConversationsHandler loadConversationsHandler, CallRequest response, MilatroClient client) {
        this.response = response;
        this.client = client;
    }

    @Override
    public void run() {
        response.parse();
        CallbackListener callback = null;
        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            // The callback leaves the pending map before r is checked, so it is consumed on
            // failures too. A missing r or requestId throws before this line, so the callback
            // stays in the map and is not told.
            callback = (CallbackListener) client.getCallbackListeners().remove(requestId);
            List<Conversation> conversationList = new ArrayList<>();
            // A non-zero r ends the task before any store access, with a fixed message rather than
            // server text.
            if (r != 0) {//Fail
                if (callback != null) {
                    MilatroError error = new MilatroError(r, "Failed to load conversations");
                    callback.onError(error);
                }
                return;
            }
            ConversationStore conversationStore = ConversationStore.getInstance(client.getContext());

            JSONArray listConvs = (JSONArray) response.getObject("listConvs");
            // A reply without listConvs counts as an empty list, so the callback gets an empty
            // success list.
            if (listConvs == null) {
                listConvs = new JSONArray();
            }

            // A missing required field in any entry throws JSONException. That stops the loop:
            // entries already processed stay stored, and the callback hears error -1.
            for (int i = 0; i < listConvs.length(); i++) {
                JSONObject jsonObject = listConvs.getJSONObject(i);

                String convId = jsonObject.getString("convId");
                // localDbId is optional; a null here later skips the local-id reconciliation.
                String localId = jsonObject.optString("localDbId", null);
                long lastTimeNewMsg = jsonObject.getLong("lastTimeNewMsg");
                int lastMsgType = jsonObject.getInt("lastMsgType");
                int unreadCount = jsonObject.getInt("unread");
                long lastUpdate = jsonObject.getLong("lastUpdate");
                long created = jsonObject.getLong("created");
                JSONObject lastMsg = jsonObject.getJSONObject("lastMsg");
                String creator = jsonObject.getString("creator");
                // An absent content field leaves the text empty.
                String content = lastMsg.optString("content", "");
                // for message type 100 the whole last message object is kept as content
                if (lastMsgType == 100) {
                    content = lastMsg.toString();
                }
                boolean isGroup = jsonObject.getBoolean("isGroup");
                // Non-group conversations are always marked distinct. Groups read isDistinct,
                // defaulting to true when it is absent.
                boolean distinct = true;
                if (isGroup) {
                    distinct = jsonObject.optBoolean("isDistinct", true);
                }

                // An absent lastMsgSender or lastMsgId becomes an empty string, and an absent
                // lastMsgSeqReceived becomes 0.
                String lastMsgSender = jsonObject.optString("lastMsgSender");
                String convName = jsonObject.getString("convName");

                JSONArray users = jsonObject.getJSONArray("participants");
                long convLastSeq = jsonObject.getLong("convLastSeq");
                String lastMsgId = jsonObject.optString("lastMsgId");
                long lastMsgSeqReceived = jsonObject.optLong("lastMsgSeqReceived");
                // Starts at SENT and is raised below to DELIVERED or READ from the sequence
                // maxima.
                short lastMsgState = Message.State.SENT.getValue();
                String pinMsgId = jsonObject.optString("pinMsgId", "");

                // An absent channelType becomes 0, and an absent ended flag becomes false.
                int channelType = jsonObject.optInt("channelType");
                boolean isEnded = jsonObject.optBoolean("ended");

                Conversation conversation = new Conversation();
                conversation.setId(convId);
                conversation.setLocalId(localId);
                conversation.setLastTimeNewMsg(lastTimeNewMsg);
                conversation.setLastMsgType(lastMsgType);
                conversation.setTotalUnread(unreadCount);
                conversation.setUpdateAt(lastUpdate);
                conversation.setText(content);
                conversation.setGroup(isGroup);
                conversation.setDistinct(distinct);
                conversation.setLastMsgSender(lastMsgSender);
                conversation.setName(convName);
                conversation.setLastMsgSeqSent(convLastSeq);
                conversation.setLastMsgId(lastMsgId);
                conversation.setLastMsgSeqReceived(lastMsgSeqReceived);
                conversation.setPinnedMsgId(pinMsgId);
                conversation.setChannelType(channelType);
                conversation.setEnded(isEnded);

                List<User> participants = new ArrayList<>();
                // one*: highest sequences of the current user, two*: highest sequences of the other participants
                long oneMin = 0, oneMax = 0, twoMin = 0, twoMax = 0;
                // Each participant feeds the maxima for its own side. Because every maximum starts
                // at 0, sequences of 0 or below never change it. Each participant entry must carry
                // user, lastMsgSeqReceived and lastMsgSeqSeen, or the read throws.
                for (int j = 0; j < users.length(); j++) {
                    JSONObject jsUser = users.getJSONObject(j);
                    String userId = jsUser.getString("user");
                    long lastReceivedSeq = jsUser.getLong("lastMsgSeqReceived");
                    long lastSeenSeq = jsUser.getLong("lastMsgSeqSeen");
                    String role = jsUser.optString("role");
                    if (!userId.equals(client.getUserId())) {
                        if (lastReceivedSeq > twoMin) {
                            twoMin = lastReceivedSeq;
                        }
                        if (lastSeenSeq > twoMax) {
                            twoMax = lastSeenSeq;
                        }
                    } else {
                        if (lastReceivedSeq > oneMin) {
                            oneMin = lastReceivedSeq;
                        }
                        if (lastSeenSeq > oneMax) {
                            oneMax = lastSeenSeq;
                        }
                    }

                    String userName = jsUser.optString("displayName", "");
                    String avatarUrl = jsUser.optString("avatarUrl", "");
                    // Users are upserted: a known id is updated with the latest name, avatar and
                    // role, and an unknown one is inserted. An absent displayName or avatarUrl
                    // arrives as an empty string and overwrites the stored value.
                    User user = conversationStore.getUser(userId);
                    boolean isNew = (user == null);
                    if (isNew) {
                        user = new User(userId);
                    }
                    user.setName(userName);
                    user.setAvatarUrl(avatarUrl);
                    user.setRole(role);
                    if (isNew) {
                        conversationStore.insertUser(user);
                    } else {
                        conversationStore.updateUser(user);
                    }
                    // Participant rows are upserted too, but the role is written only on insert,
                    // because the update passes just the two sequences.
                    if (!conversationStore.hasParticipant(convId, userId)) {
                        conversationStore.insertParticipant(convId, userId, lastReceivedSeq, lastSeenSeq, role);
                    } else {
                        conversationStore.updateParticipant(convId, userId, lastReceivedSeq, lastSeenSeq);
                    }

                    participants.add(user);
                }

                // Type 1 is judged by the current user's seen sequence: the state is DELIVERED, or
                // READ when convLastSeq <= oneMax. Other types use the other participants. With
                // convLastSeq 10, twoMin 10 and twoMax 8 the state is DELIVERED; with twoMax 12 it
                // is READ; with twoMin 9 and twoMax 8 it stays SENT. The READ check runs last, so
                // it wins even when twoMin is lower.
                if (lastMsgType == 1) {
                    lastMsgState = Message.State.DELIVERED.getValue();
                    if (convLastSeq <= oneMax) {
                        lastMsgState = Message.State.READ.getValue();
                    }
                } else {
                    if (convLastSeq <= twoMin) {
                        lastMsgState = Message.State.DELIVERED.getValue();
                    }
                    if (convLastSeq <= twoMax) {
                        lastMsgState = Message.State.READ.getValue();
                    }
                }
                // Runs for every entry after all participants are read, so twoMin and twoMax are
                // final whatever the message type.
                conversationStore.updateLastSeq(1, twoMin, convId, client.getUserId(), 0);
                conversationStore.updateLastSeq(2, twoMax, convId, client.getUserId(), 0);

                conversation.setParticipants(participants);

                conversation.setCreator(creator);
                conversation.setCreateAt(created);
                conversation.setClientId(client.getUserId());
                conversation.setLastMsg(lastMsg.toString());
                conversation.setLastMsgState(lastMsgState);
                // A conversation not yet stored is inserted and takes the returned row id. A
                // stored one keeps its db id, and the copy with the later updateAt is reported.
                // The server copy is written only when it is not older, so equal timestamps favour
                // the server. User and participant rows above are written in every case.
                Conversation storedConversation = ConversationStore.getInstance(client.getContext()).getConversation(convId, client.getUserId());
                if (storedConversation == null) {
                    conversation.setDbId((int) ConversationStore.getInstance(client.getContext()).insertConversation(conversation));
                    conversationList.add(conversation);
                } else {
                    conversation.setDbId(storedConversation.getDbId());
                    if (storedConversation.getUpdateAt() > conversation.getUpdateAt()) {
                        conversationList.add(storedConversation);
                    } else {
                        ConversationStore.getInstance(client.getContext()).updateConversation(conversation);
                        conversationList.add(conversation);
                    }
                    String storedLocalId = storedConversation.getLocalId();
                    // Only when both sides have a local id and the two differ is the stored local
                    // id rewritten to the server's localDbId.
                    if (localId != null && storedLocalId != null && !localId.equals(storedLocalId)) {
                        ConversationStore.getInstance(client.getContext()).updateConversationLocalId(storedLocalId, localId);
                    }
                }
            }
            // Stored copies kept above are sorted by their own updateAt along with the fresh ones.
            Collections.sort(conversationList, new ConversationUpdateComparator(this));
            if (callback != null) {
                callback.onSuccess(conversationList);
            }
        } catch (JSONException e) {
            e.getMessage();
            e.printStackTrace();
            if (callback != null) {
                callback.onError(new MilatroError(-1, e.getMessage()));
            }
        }
    }
}
