/*
 * Fills in the caller's message object in place, saves it in the store, and then sends a
 * CHAT_MESSAGE request with the conversation id, local id, type and content. The status listener
 * hears the server's outcome.
 */
package core.messaging.tasks;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;

import java.util.UUID;

import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;

/**
 * Stores the message as PENDING under a fresh local id and sends it with CHAT_MESSAGE. The reply
 * (ChatMessageHandler) names that local id and gives the server's id and sequence.
 */
public class SendMessageRunnable implements Runnable {
    private final Conversation conversation;
    private final Message message;
    private final MilatroClient client;
    private final StatusListener statusListener;

    public SendMessageRunnable(Conversation conversation, Message message, MilatroClient client, StatusListener statusListener) {
        this.conversation = conversation;
        this.message = message;
        this.client = client;
        this.statusListener = statusListener;
    }

    @Override
    public void run() {
        // Each run draws a new UUID, so running a task twice gives the same message object a
        // different local id each time.
        message.localId = UUID.randomUUID().toString();
        message.conversationId = conversation.id;
        message.senderId = client.getUserId();
        message.state = Message.State.PENDING.getValue();
        // Local send time in milliseconds; id and sequence stay unset until the reply arrives.
        message.createdAt = System.currentTimeMillis();
        // Saved before the request goes out, so a PENDING row with this local id already exists
        // when the reply that names it is handled.
        ConversationStore.getInstance(client.getContext()).saveMessage(message, client.getUserId());
        CallRequest request = new CallRequest(CommandType.CHAT_MESSAGE);
        request.put("convId", conversation.id);
        request.put("localDbId", message.localId);
        request.put("type", message.type);
        request.put("content", message.content);
        client.send(request, statusListener);
    }
}
