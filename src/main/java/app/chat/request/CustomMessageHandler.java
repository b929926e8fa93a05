/*
 * Hands the reply, unparsed, to Replies.reportStatus, the same path the DTMF reply takes.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import app.chat.protocol.CallRequest;

/**
 * Handles the custom-message reply inline on the calling thread.
 */
public class CustomMessageHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        Replies.reportStatus(r);
    }
}
