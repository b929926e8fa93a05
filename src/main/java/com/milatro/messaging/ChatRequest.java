/*
 * Carries a chat request's ids, timestamps, participants and state, and offers three calls that
 * act on its conversation through a MilatroClient. answer sends an agent-response command with
 * conversationId and the accept flag, deleteMessages queues a runnable on the client's executor,
 * and getLastMessages registers its listener under a fresh CallCounter id before CallSignaling
 * loads messages. Each of these three throws MilatroException on a null client before anything is
 * sent or queued.
 */
package com.milatro.messaging;

import app.call.core.CallCounter;
import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;
import app.client.signaling.call.CallSignaling;
import core.messaging.tasks.ChatRequestDeleteMessagesRunnable;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatRequest implements Serializable, MilatroObject {
    public static final int CHANNEL_TYPE_SUPPORT = 1;
    /**
     * The state codes run 1 to 4 as pending, serving, served, rejected; setState stores any int,
     * so state is not limited to these.
     */
    public static final int STATE_PENDING = 1;
    public static final int STATE_REJECTED = 4;
    public static final int STATE_SERVED = 3;
    public static final int STATE_SERVING = 2;
    public String conversationId;
    public long createdAt;
    public String customerId;
    public String id;
    public String name;
    public List<User> participants;
    public int state;
    public long updatedAt;
    public String userId;

    /**
     * Creates the list on first use, so a request built without participants still accepts
     * additions; a null user is added as given.
     */
    public void addParticipants(User user) {
        if (this.participants == null) {
            this.participants = new ArrayList();
        }
        this.participants.add(user);
    }

    public void deleteMessages(MilatroClient milatroClient, List<Message> list, StatusListener statusListener) {
        if (milatroClient != null) {
            // Returns as soon as the runnable is queued, before any message is deleted;
            // statusListener is handed to the runnable instead of being called here.
            milatroClient.getExecutor().execute(new ChatRequestDeleteMessagesRunnable(this, statusListener, milatroClient, list));
            return;
        }
        throw new MilatroException("MilatroClient is not initialized");
    }

    /**
     * Answers this support chat. An accepted one is fetched, and the listener hears its
     * conversation; a declined one is only removed.
     */
    public void answer(MilatroClient milatroClient, boolean accept, CallbackListener<Conversation> callbackListener) {
        if (milatroClient != null) {
            CallRequest request = new CallRequest(CommandType.CHAT_AGENT_RESPONSE);
            request.put("convId", this.conversationId);
            request.put("answer", accept);
            // No requestId is put in this request; the listener travels with it into the client's
            // send.
            milatroClient.send(request, callbackListener);
            return;
        }
        throw new MilatroException("MilatroClient is not initialized");
    }

    public String getConversationId() {
        return this.conversationId;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public String getCustomerId() {
        return this.customerId;
    }

    public String getId() {
        return this.id;
    }

    public void getLastMessages(MilatroClient milatroClient, int count, CallbackListener<List<Message>> callbackListener) {
        int requestId;
        if (milatroClient != null) {
            // The counter bump runs under CallCounter.lock so two threads never take the same id;
            // e.g. with the counter at 41 this call takes 42 and leaves it at 42.
            synchronized (CallCounter.lock) {
                requestId = CallCounter.counter + 1;
                CallCounter.counter = requestId;
            }
            milatroClient.getCallbackListeners().put(requestId, callbackListener);
            // Uses conversationId, not this request's id. Both bounds are at their widest (0L and
            // Long.MAX_VALUE) as in Conversation.getLastMessages, and the trailing zeros are what
            // Conversation's overloads send when both deleted-message flags are false.
            CallSignaling.loadMessages(requestId, milatroClient, this.conversationId, 0L, Long.MAX_VALUE, count, "DESC", 0, 0);
            return;
        }
        throw new MilatroException("MilatroClient is not initialized");
    }

    public String getName() {
        return this.name;
    }

    public List<User> getParticipants() {
        return this.participants;
    }

    public int getState() {
        return this.state;
    }

    public long getUpdatedAt() {
        return this.updatedAt;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParticipants(List<User> participants) {
        this.participants = participants;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * A null list becomes an empty one, so the call then only makes sure participants exists;
     * elements are appended to what is there, and duplicates are kept.
     */
    public void addParticipants(List<User> list) {
        if (list == null) {
            list = new ArrayList<>();
        }
        if (this.participants == null) {
            this.participants = new ArrayList();
        }
        this.participants.addAll(list);
    }
}
