/*
 * Lets an agent delete messages through a chat request. Only the request's conversationId is used;
 * it goes to DeleteMessagesRunnable's package-private constructor, which builds and sends the same
 * DELETE_MESSAGES request.
 */
package core.messaging.tasks;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Message;

import java.util.List;

/**
 * Deletes messages of a chat request's conversation, as DeleteMessagesRunnable does.
 */
public class ChatRequestDeleteMessagesRunnable extends DeleteMessagesRunnable {

    public ChatRequestDeleteMessagesRunnable(ChatRequest chatRequest, StatusListener statusListener, MilatroClient client, List<Message> messages) {
        super(chatRequest.conversationId, statusListener, client, messages);
    }
}
