/*
 * Delegates the whole reply, unparsed, to GetConversationHandler.replyConversation, sharing
 * GET_CONVERSATION's handling.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import app.chat.protocol.CallRequest;

/**
 * The CHAT_CREATE_CONVERSATION reply carries its conversation as GET_CONVERSATION's does.
 */
public class CreateConversationHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        GetConversationHandler.replyConversation(milatroClient, r);
    }
}
