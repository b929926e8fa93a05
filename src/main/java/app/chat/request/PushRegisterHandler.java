/*
 * Hands a push-registration reply to the client's executor, so that PushRegisterTask processes it
 * off the calling thread.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import app.chat.protocol.CallRequest;

public class PushRegisterHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        milatroClient.getExecutor().execute(new PushRegisterTask(this, r, milatroClient));
    }
}
