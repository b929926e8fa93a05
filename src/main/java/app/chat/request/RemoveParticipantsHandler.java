/*
 * Hands a remove-participants reply to the client's executor, so that RemoveParticipantsTask
 * applies it off the calling thread.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import app.chat.protocol.CallRequest;

public class RemoveParticipantsHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        milatroClient.getExecutor().execute(new RemoveParticipantsTask(this, r, milatroClient));

    }
}
