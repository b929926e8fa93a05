/*
 * Forwards the push-unregister reply's outcome to the StatusListener waiting in
 * CallCounter.listeners, through Replies.reportStatus.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import app.chat.protocol.CallRequest;

/**
 * The PUSH_DEVICE_TOKEN_UNREGISTER reply: the StatusListener waiting under its requestId hears the outcome.
 */
public class PushUnregisterHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        Replies.reportStatus(r);
    }
}
