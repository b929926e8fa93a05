/*
 * Sends one CHAT_DELETE_CONVERSATION request that carries only the conversation's id. The stored
 * copy is not touched here, and the status listener hears the server's outcome.
 */
package core.messaging.tasks;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;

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
        CallRequest request = new CallRequest(CommandType.CHAT_DELETE_CONVERSATION);
        request.put("convId", conversation.id);
        // The listener is passed to client.send, so its success or error comes from the server's
        // reply, not from run itself.
        client.send(request, statusListener);
    }
}
