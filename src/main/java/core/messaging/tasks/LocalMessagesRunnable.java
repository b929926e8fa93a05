/*
 * Runs the store read on whichever thread executes it and hands the list to the callback as a
 * success. There is no error path, since nothing is sent.
 */
package core.messaging.tasks;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.List;

import app.chat.db.ConversationStore;

/**
 * Reads the newest count stored messages of the conversation, oldest first, with no request.
 */
public class LocalMessagesRunnable implements Runnable {
    private final Conversation conversation;
    private final MilatroClient client;
    private final int count;
    private final CallbackListener<List<Message>> callbackListener;

    public LocalMessagesRunnable(Conversation conversation, MilatroClient client, int count, CallbackListener<List<Message>> callbackListener) {
        this.conversation = conversation;
        this.client = client;
        this.count = count;
        this.callbackListener = callbackListener;
    }

    @Override
    public void run() {
        // The store is looked up by the conversation's id and clientId. For example, with m1 to m4
        // stored and count 2, the result is m3 then m4.
        List<Message> messages = ConversationStore.getInstance(client.getContext())
                .getMessages(conversation.id, conversation.clientId, count);
        // A null listener is allowed; the read result is then dropped.
        if (callbackListener != null) {
            callbackListener.onSuccess(messages);
        }
    }
}
