/*
 * Accepts the subscribe push and does nothing with it, since no listener waits for it.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import app.chat.protocol.CallRequest;

/**
 * The SUBSCRIBE_FROM_SERVER push: nothing waits for it, so it is ignored.
 */
public class SubscribeFromServerHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
    }
}
