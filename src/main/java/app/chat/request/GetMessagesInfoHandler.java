/*
 * Handles a get-messages-info reply with the same parsing, storing and reporting as
 * LoadMessagesHandler.replyMessages, since both replies carry a msgs array.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import app.chat.protocol.CallRequest;

/**
 * The GET_MESSAGES_INFO reply carries the messages asked for by id, as CHAT_MESSAGE_LOAD's does.
 */
public class GetMessagesInfoHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        LoadMessagesHandler.replyMessages(milatroClient, r);
    }
}
