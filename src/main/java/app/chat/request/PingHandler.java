/*
 * Accepts the server's keep-alive and does nothing, so no listener or store is touched.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import app.chat.protocol.CallRequest;

/**
 * The PING (the server's keep-alive): nothing waits for it, so it is ignored.
 */
public class PingHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
    }
}
