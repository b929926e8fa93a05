/*
 * Builds one DELETE_MESSAGES request from a conversation id and the server ids of the given
 * messages, then sends it. The public constructor takes a Conversation; the package-private one
 * takes a bare id for ChatRequestDeleteMessagesRunnable.
 */
package core.messaging.tasks;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;

import org.json.JSONArray;

import java.util.List;

import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;

/**
 * Asks the server to delete the messages (by their server ids) of one conversation; the reply
 * (DeleteMessagesHandler) deletes the stored copies.
 */
public class DeleteMessagesRunnable implements Runnable {
    private final String convId;
    private final StatusListener statusListener;
    private final MilatroClient client;
    /**
     * Read only in run, so the list's content at the time run is called is what gets sent.
     */
    private final List<Message> messages;

    public DeleteMessagesRunnable(Conversation conversation, StatusListener statusListener, MilatroClient client, List<Message> messages) {
        this(conversation.id, statusListener, client, messages);
    }

    DeleteMessagesRunnable(String convId, StatusListener statusListener, MilatroClient client, List<Message> messages) {
        this.convId = convId;
        this.statusListener = statusListener;
        this.client = client;
        this.messages = messages;
    }

    @Override
    public void run() {
        // Only server ids go into msgIds, in the list's order; an empty list sends an empty array.
        JSONArray msgIds = new JSONArray();
        for (Message message : messages) {
            msgIds.put(message.id);
        }
        CallRequest request = new CallRequest(CommandType.DELETE_MESSAGES);
        request.put("convId", convId);
        request.put("msgIds", msgIds);
        client.send(request, statusListener);
    }
}
