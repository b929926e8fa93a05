/*
 * Forwards a fetched conversation, or the error, to the wrapped callback, and does nothing when
 * that callback is null.
 */
package app.chat.request;

import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;

/**
 * Hands the conversation that an accepted chat request fetched to the agent's callback.
 */
public class FetchedConversationCallback implements CallbackListener<Conversation> {
    /**
     * May be null; onSuccess and onError both check it before forwarding their argument.
     */
    private final CallbackListener callback;

    public FetchedConversationCallback(AgentResponseTask agentResponseTask, CallbackListener callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(Conversation conversation) {
        if (callback != null) {
            callback.onSuccess(conversation);
        }
    }

    @Override
    public void onError(MilatroError error) {
        if (callback != null) {
            callback.onError(error);
        }
    }
}
