/*
 * Hands a conversation-list reply to the client's executor, so that LoadConversationsTask parses
 * and stores it off the calling thread.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import app.chat.protocol.CallRequest;

public class LoadConversationsHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        milatroClient.getExecutor().execute(new LoadConversationsTask(this, r, milatroClient));
    }
}
