/*
 * Hands an agent-response reply to the client's executor, so that AgentResponseTask parses and
 * applies it off the calling thread.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import app.chat.protocol.CallRequest;

public class AgentResponseHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest response) {
        milatroClient.getExecutor().execute(new AgentResponseTask(this, response, milatroClient));
    }
}
