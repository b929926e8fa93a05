/*
 * Delegates the whole DTMF reply, unparsed, to Replies.reportStatus.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import app.chat.protocol.CallRequest;

/**
 * Handles the DTMF reply inline on the calling thread.
 */
public class CallDtmfHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        Replies.reportStatus(r);
    }
}
