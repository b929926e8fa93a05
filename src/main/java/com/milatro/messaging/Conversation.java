/*
 * Stores a conversation's summary state, such as last-message details, unread count, sent and
 * received sequence numbers and member count, together with calls that read or change it.
 * Deleting, sending and reading local messages are queued on the client's executor as runnables
 * and return at once. Server requests are either built here as CallRequest objects or passed to
 * CallSignaling, and each takes the next id under CallCounter.lock and stores its listener before
 * the request goes out. Methods that guard against a null client throw MilatroException before
 * taking an id.
 */
package com.milatro.messaging;

import app.call.core.CallCounter;
import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;
import app.client.signaling.call.CallSignaling;
import app.common.util.text.ConstraintUtil;
import core.messaging.tasks.DeleteConversationRunnable;
import core.messaging.tasks.DeleteMessagesRunnable;
import core.messaging.tasks.LocalMessagesRunnable;
import core.messaging.tasks.SendMessageRunnable;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Conversation data plus calls that act on it through a MilatroClient. Request ids come from the
 * process-wide CallCounter. Replies are matched by id, either in the client's callback map or in
 * CallCounter.listeners.
 */
public class Conversation implements Serializable, MilatroObject {
    public static final int STATE_LEFT = 1;

    public int conversationType;
    public String localId;
    public String id;
    public String name;
    public List<User> participants;
    public boolean distinct;
    public boolean group;
    public long updateAt;
    public long createAt;
    public String clientId;
    public String lastMsgSender;
    public String text;
    public long lastTimeNewMsg;
    public int lastMsgType;
    public int totalUnread;
    public String creator;
    public int lastMsgState;
    public int memberCount;
    public int state;
    public long lastMsgSeqSent;
    public String lastMsgId;
    public String lastMsg;
    public long lastMsgSeqReceived;
    public String pinnedMsgId;
    public int channelType;
    public boolean ended;
    /** The row id of the stored copy. */
    public int dbId;

    public int getConversationType() {
        return this.conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public boolean isDistinct() {
        return this.distinct;
    }

    public boolean isGroup() {
        return this.group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public void setLastTimeNewMsg(long lastTimeNewMsg) {
        this.lastTimeNewMsg = lastTimeNewMsg;
    }

    public long getUpdateAt() {
        return this.updateAt;
    }

    public String getCreator() {
        return this.creator;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    public String getId() {
        return this.id;
    }

    public int getChannelType() {
        return this.channelType;
    }

    public long getCreateAt() {
        return this.createAt;
    }

    public String getLastMsg() {
        return this.lastMsg;
    }

    public String getLastMsgId() {
        return this.lastMsgId;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public boolean isEnded() {
        return this.ended;
    }

    public void setLastMsgState(int lastMsgState) {
        this.lastMsgState = lastMsgState;
    }

    public int getLastMsgState() {
        return this.lastMsgState;
    }

    public long getLastMsgSeqReceived() {
        return this.lastMsgSeqReceived;
    }

    public long getLastMsgSeqSent() {
        return this.lastMsgSeqSent;
    }

    public int getMemberCount() {
        return this.memberCount;
    }

    public String getName() {
        return this.name;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPinnedMsgId() {
        return this.pinnedMsgId;
    }

    public String getLastMsgSender() {
        return this.lastMsgSender;
    }

    public int getTotalUnread() {
        return this.totalUnread;
    }

    public void setLastMsgSender(String lastMsgSender) {
        this.lastMsgSender = lastMsgSender;
    }

    public long getLastTimeNewMsg() {
        return this.lastTimeNewMsg;
    }

    /**
     * When participants is null this returns a fresh empty list without storing it, so adding to
     * that result changes nothing here; otherwise the stored list itself is returned and changes
     * to it show in this object.
     */
    public List<User> getParticipants() {
        List<User> participants = this.participants;
        return participants == null ? new ArrayList<>() : participants;
    }

    public int getState() {
        return this.state;
    }

    public int getLastMsgType() {
        return this.lastMsgType;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    /**
     * Creates the list on first use; a list given through setParticipants is added to in place, so
     * it must accept additions.
     */
    public void addParticipant(User user) {
        if (this.participants == null) {
            this.participants = new ArrayList();
        }
        this.participants.add(user);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClientId() {
        return this.clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getLocalId() {
        return this.localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public void setLastMsgId(String lastMsgId) {
        this.lastMsgId = lastMsgId;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setPinnedMsgId(String pinnedMsgId) {
        this.pinnedMsgId = pinnedMsgId;
    }

    public void setLastMsgType(int lastMsgType) {
        this.lastMsgType = lastMsgType;
    }

    public void setLastMsgSeqSent(long lastMsgSeqSent) {
        this.lastMsgSeqSent = lastMsgSeqSent;
    }

    public void setTotalUnread(int totalUnread) {
        this.totalUnread = totalUnread;
    }

    public void setLastMsgSeqReceived(long lastMsgSeqReceived) {
        this.lastMsgSeqReceived = lastMsgSeqReceived;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setParticipants(List<User> participants) {
        this.participants = participants;
    }

    public int getDbId() {
        return this.dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    /**
     * Builds an ADD_PARTICIPANTS request from this.id and each user's getUserId, e.g. two users
     * give a two-element userIds array; a null list throws NullPointerException at list.size()
     * after the listener is already registered.
     */
    public void addParticipants(MilatroClient milatroClient, List<User> list, CallbackListener<List<User>> callbackListener) {
        int requestId;
        if (milatroClient != null) {
            // Allocate a new request id shared by all pending requests
            synchronized (CallCounter.lock) {
                requestId = CallCounter.counter + 1;
                CallCounter.counter = requestId;
            }
            // Stored before the send, so the listener is already in the map under requestId when
            // the request leaves.
            milatroClient.getCallbackListeners().put(requestId, callbackListener);
            String convId = this.id;
            CallRequest request = new CallRequest(CommandType.ADD_PARTICIPANTS);
            request.put("requestId", requestId);
            request.put("convId", convId);
            JSONArray userIds = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                userIds.put(list.get(i).getUserId());
            }
            request.put("userIds", userIds);
            // With no connection the request is not sent, yet the listener stays registered under
            // requestId and nothing here calls it.
            if (milatroClient.getConnection() != null) {
                milatroClient.getConnection().send(request);
            }
            return;
        }
        throw new MilatroException("MilatroClient is not initialized");
    }

    /**
     * Same flow as addParticipants with REMOVE_PARTICIPANTS; the users' ids go in userIds, and a
     * null list throws NullPointerException after the listener is stored.
     */
    public void removeParticipants(MilatroClient milatroClient, List<User> list, CallbackListener<List<User>> callbackListener) {
        int requestId;
        if (milatroClient != null) {
            synchronized (CallCounter.lock) {
                requestId = CallCounter.counter + 1;
                CallCounter.counter = requestId;
            }
            milatroClient.getCallbackListeners().put(requestId, callbackListener);
            String convId = this.id;
            CallRequest request = new CallRequest(CommandType.REMOVE_PARTICIPANTS);
            request.put("requestId", requestId);
            request.put("convId", convId);
            JSONArray userIds = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                userIds.put(list.get(i).getUserId());
            }
            request.put("userIds", userIds);
            if (milatroClient.getConnection() != null) {
                milatroClient.getConnection().send(request);
            }
            return;
        }
        throw new MilatroException("MilatroClient is not initialized");
    }

    public void delete(MilatroClient milatroClient, StatusListener statusListener) {
        if (milatroClient != null) {
            // Returns once DeleteConversationRunnable is queued; statusListener is handed to the
            // runnable rather than called here.
            milatroClient.getExecutor().execute(new DeleteConversationRunnable(this, milatroClient, statusListener));
            return;
        }
        throw new MilatroException("MilatroClient is not initialized");
    }

    public void deleteMessages(MilatroClient milatroClient, List<Message> list, StatusListener statusListener) {
        if (milatroClient != null) {
            // As in delete, this call only queues the work; the message list is passed to the
            // runnable as given.
            milatroClient.getExecutor().execute(new DeleteMessagesRunnable(this, statusListener, milatroClient, list));
            return;
        }
        throw new MilatroException("MilatroClient is not initialized");
    }

    /**
     * Revokes the messages (by their server ids) for every participant. The listener hears the ids
     * the server revoked.
     */
    public void revokeMessages(MilatroClient milatroClient, List<Message> list, CallbackListener<JSONArray> callbackListener) {
        if (milatroClient != null) {
            CallRequest request = new CallRequest(CommandType.CHAT_REVOKE_MESSAGE);
            request.put("convId", this.id);
            JSONArray msgIds = new JSONArray();
            // Takes each message's id field; an empty list sends an empty msgIds array, and no
            // requestId is put in this request.
            for (Message message : list) {
                msgIds.put(message.id);
            }
            request.put("msgIds", msgIds);
            milatroClient.send(request, callbackListener);
            return;
        }
        throw new MilatroException("MilatroClient is not initialized");
    }

    public void sendMessage(MilatroClient milatroClient, Message message, StatusListener statusListener) {
        if (milatroClient != null) {
            // Only queues SendMessageRunnable on the executor; a null message is not rejected at
            // this point.
            milatroClient.getExecutor().execute(new SendMessageRunnable(this, message, milatroClient, statusListener));
            return;
        }
        throw new MilatroException("MilatroClient is not initialized");
    }

    /**
     * The listener goes in CallCounter.listeners, not in the client's callback map. The
     * reply handler therefore has to look there for this id.
     */
    public void endChat(MilatroClient milatroClient, StatusListener statusListener) {
        int requestId;
        synchronized (CallCounter.lock) {
            requestId = CallCounter.counter + 1;
            CallCounter.counter = requestId;
        }
        // The listener is stored before CallSignaling.endChat runs, so the id is registered when
        // the request leaves; the client is passed on without a null check here.
        CallCounter.listeners.put(requestId, statusListener);
        CallSignaling.endChat(milatroClient, requestId, this.id);
    }

    /**
     * Passes the role string "admin" to CallSignaling.changeRole for userId in this conversation;
     * as in endChat, the listener goes in CallCounter.listeners and the client is not checked for
     * null.
     */
    public void setAsAdmin(MilatroClient milatroClient, String userId, StatusListener statusListener) {
        int requestId;
        synchronized (CallCounter.lock) {
            requestId = CallCounter.counter + 1;
            CallCounter.counter = requestId;
        }
        CallCounter.listeners.put(requestId, statusListener);
        CallSignaling.changeRole(milatroClient, requestId, this.id, userId, "admin");
    }

    /**
     * Identical to setAsAdmin except that the role string sent is "member".
     */
    public void setAsMember(MilatroClient milatroClient, String userId, StatusListener statusListener) {
        int requestId;
        synchronized (CallCounter.lock) {
            requestId = CallCounter.counter + 1;
            CallCounter.counter = requestId;
        }
        CallCounter.listeners.put(requestId, statusListener);
        CallSignaling.changeRole(milatroClient, requestId, this.id, userId, "member");
    }

    /**
     * Sends UPDATE_CONVERSATION with this.id plus whichever of groupName and imageUrl are
     * non-null; e.g. a null imageUrl sends only groupName.
     */
    public void updateConversation(MilatroClient milatroClient, String groupName, String imageUrl, StatusListener statusListener) {
        int requestId;
        if (milatroClient != null) {
            synchronized (CallCounter.lock) {
                requestId = CallCounter.counter + 1;
                CallCounter.counter = requestId;
            }
            CallCounter.listeners.put(requestId, statusListener);
            // The local name is set before sending and regardless of any reply, so a null
            // groupName clears it here while the request leaves groupName out.
            setName(groupName);
            // Keeps this instance under requestId in CallCounter.updatingConversations, so code
            // handling the reply can find the object by that id.
            CallCounter.updatingConversations.put(requestId, this);
            String convId = this.id;
            CallRequest request = new CallRequest(CommandType.UPDATE_CONVERSATION);
            request.put("requestId", requestId);
            request.put("convId", convId);
            if (groupName != null) {
                request.put("groupName", groupName);
            }
            if (imageUrl != null) {
                request.put("imageUrl", imageUrl);
            }
            if (milatroClient.getConnection() != null) {
                milatroClient.getConnection().send(request);
            }
            return;
        }
        throw new MilatroException("MilatroClient is not initialized");
    }

    public Message getLastMessage(Context context) {
        // Reads from the store singleton on the calling thread and keys on both id and clientId,
        // while the server calls in this class use id alone.
        return ConversationStore.getInstance(context).getLastMessage(this.id, this.clientId);
    }

    public void getLocalMessages(MilatroClient milatroClient, int count, CallbackListener<List<Message>> callbackListener) {
        // No null check: a null client throws NullPointerException here instead of
        // MilatroException; count goes to LocalMessagesRunnable unchanged.
        milatroClient.getExecutor().execute(new LocalMessagesRunnable(this, milatroClient, count, callbackListener));
    }

    public void getMessages(MilatroClient milatroClient, String[] msgIds, CallbackListener<List<Message>> callbackListener) {
        int requestId;
        synchronized (CallCounter.lock) {
            requestId = CallCounter.counter + 1;
            CallCounter.counter = requestId;
        }
        // With no null check, a null client throws NullPointerException here, after the counter
        // has already moved on.
        milatroClient.getCallbackListeners().put(requestId, callbackListener);
        String convId = this.id;
        CallRequest request = new CallRequest(CommandType.GET_MESSAGES_INFO);
        request.put("requestId", requestId);
        request.put("convId", convId);
        String joinedIds = "";
        // Each pass appends one id and a comma to the current string via
        // ConstraintUtil.startMessage; a null msgIds array throws at msgIds.length, and an empty
        // one leaves joinedIds empty.
        for (int i = 0; i < msgIds.length; i++) {
            joinedIds = ConstraintUtil.startMessage(joinedIds).append(msgIds[i]).append(",").toString();
        }
        // Comma-separated ids without the trailing comma
        request.put("msgIds", joinedIds.length() > 0 ? joinedIds.substring(0, joinedIds.length() - 1) : joinedIds);
        // As in addParticipants, a missing connection leaves the listener registered and sends
        // nothing.
        if (milatroClient.getConnection() != null) {
            milatroClient.getConnection().send(request);
        }
    }

    public void getLastMessages(MilatroClient milatroClient, int count, CallbackListener<List<Message>> callbackListener) {
        int requestId;
        if (milatroClient != null) {
            synchronized (CallCounter.lock) {
                requestId = CallCounter.counter + 1;
                CallCounter.counter = requestId;
            }
            milatroClient.getCallbackListeners().put(requestId, callbackListener);
            // Both bounds are at their widest (0L and Long.MAX_VALUE) with "DESC", and the
            // trailing zeros equal the overload below called with both flags false.
            CallSignaling.loadMessages(requestId, milatroClient, this.id, 0L, Long.MAX_VALUE, count, "DESC", 0, 0);
            return;
        }
        throw new MilatroException("MilatroClient is not initialized");
    }

    public void getLastMessages(MilatroClient milatroClient, boolean loadDeleted, boolean loadDeletedContent, int count,
            CallbackListener<List<Message>> callbackListener) {
        int requestId;
        if (milatroClient != null) {
            synchronized (CallCounter.lock) {
                requestId = CallCounter.counter + 1;
                CallCounter.counter = requestId;
            }
            milatroClient.getCallbackListeners().put(requestId, callbackListener);
            // Each flag is sent as 1 or 0; with both false the arguments match the overload above.
            CallSignaling.loadMessages(requestId, milatroClient, this.id, 0L, Long.MAX_VALUE, count, "DESC",
                    loadDeleted ? 1 : 0, loadDeletedContent ? 1 : 0);
            return;
        }
        throw new MilatroException("MilatroClient is not initialized");
    }

    public void getMessagesAfter(MilatroClient milatroClient, long seq, int count, CallbackListener<List<Message>> callbackListener) {
        int requestId;
        if (milatroClient != null) {
            synchronized (CallCounter.lock) {
                requestId = CallCounter.counter + 1;
                CallCounter.counter = requestId;
            }
            milatroClient.getCallbackListeners().put(requestId, callbackListener);
            // seq replaces the 0L that getLastMessages puts in the fourth slot, the fifth stays
            // Long.MAX_VALUE and the order becomes "ASC"; e.g. seq 120 and count 20 send (120,
            // Long.MAX_VALUE, 20, "ASC").
            CallSignaling.loadMessages(requestId, milatroClient, this.id, seq, Long.MAX_VALUE, count, "ASC", 0, 0);
            return;
        }
        throw new MilatroException("MilatroClient is not initialized");
    }

    public void getMessagesAfter(MilatroClient milatroClient, long seq, int count, boolean loadDeleted, boolean loadDeletedContent,
            CallbackListener<List<Message>> callbackListener) {
        int requestId;
        if (milatroClient != null) {
            synchronized (CallCounter.lock) {
                requestId = CallCounter.counter + 1;
                CallCounter.counter = requestId;
            }
            milatroClient.getCallbackListeners().put(requestId, callbackListener);
            // Same arguments as the overload above, plus loadDeleted and loadDeletedContent as 1
            // or 0.
            CallSignaling.loadMessages(requestId, milatroClient, this.id, seq, Long.MAX_VALUE, count, "ASC",
                    loadDeleted ? 1 : 0, loadDeletedContent ? 1 : 0);
            return;
        }
        throw new MilatroException("MilatroClient is not initialized");
    }

    public void getMessagesBefore(MilatroClient milatroClient, long seq, int count, CallbackListener<List<Message>> callbackListener) {
        int requestId;
        if (milatroClient != null) {
            synchronized (CallCounter.lock) {
                requestId = CallCounter.counter + 1;
                CallCounter.counter = requestId;
            }
            milatroClient.getCallbackListeners().put(requestId, callbackListener);
            // seq goes in the fifth slot, where getLastMessages passes Long.MAX_VALUE, with 0L
            // kept in the fourth and "DESC"; e.g. seq 120 and count 20 send (0L, 120, 20, "DESC").
            CallSignaling.loadMessages(requestId, milatroClient, this.id, 0L, seq, count, "DESC", 0, 0);
            return;
        }
        throw new MilatroException("MilatroClient is not initialized");
    }

    public void getMessagesBefore(MilatroClient milatroClient, long seq, int count, boolean loadDeleted, boolean loadDeletedContent,
            CallbackListener<List<Message>> callbackListener) {
        int requestId;
        if (milatroClient != null) {
            synchronized (CallCounter.lock) {
                requestId = CallCounter.counter + 1;
                CallCounter.counter = requestId;
            }
            milatroClient.getCallbackListeners().put(requestId, callbackListener);
            // Same as the overload above, with loadDeleted and loadDeletedContent sent as 1 or 0.
            CallSignaling.loadMessages(requestId, milatroClient, this.id, 0L, seq, count, "DESC",
                    loadDeleted ? 1 : 0, loadDeletedContent ? 1 : 0);
            return;
        }
        throw new MilatroException("MilatroClient is not initialized");
    }
}
