package core.messaging.tasks;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;

import app.call.core.CallCounter;
import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;

/**
 * Asks the server to delete the conversation; the reply (DeleteConversationHandler) deletes the
 * stored copy.
 */
public class DeleteConversationRunnable implements Runnable {
    private final Conversation conversation;
    private final MilatroClient client;
    private final StatusListener statusListener;

    public DeleteConversationRunnable(Conversation conversation, MilatroClient client, StatusListener statusListener) {
        this.conversation = conversation;
        this.client = client;
        this.statusListener = statusListener;
    }

    @Override
    public void run() {
        int requestId;
        synchronized (CallCounter.lock) {
            requestId = CallCounter.counter + 1;
            CallCounter.counter = requestId;
        }
        CallCounter.listeners.put(requestId, statusListener);
        CallRequest request = new CallRequest(CommandType.CHAT_DELETE_CONVERSATION);
        request.put("requestId", requestId);
        request.put("convId", conversation.id);
        if (client.getConnection() != null) {
            client.getConnection().send(request);
        }
    }
}
