/*
 * Accepts the CHANGE_ATTRIBUTE packet and does nothing with it, not even parsing its body.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import app.chat.protocol.CallRequest;

/**
 * The CHANGE_ATTRIBUTE packet: nothing waits for it, so it is ignored.
 */
public class ChangeAttributeHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
    }
}
