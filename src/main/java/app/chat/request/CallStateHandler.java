/*
 * Ignores the server's acknowledgement of a sent call status; the packet is not even parsed.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import app.chat.protocol.CallRequest;

/**
 * The CALL_STATE reply (to a status sent by sendCallStatus): nothing waits for it, so it is ignored.
 */
public class CallStateHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
    }
}
