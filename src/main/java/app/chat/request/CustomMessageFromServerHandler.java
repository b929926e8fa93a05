/*
 * Passes the sender and the data object of a custom message to the connection listener. With no
 * listener the message is dropped; a missing from becomes an empty string, and missing data
 * becomes null.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;

import app.chat.protocol.CallRequest;

/**
 * Hands a custom message from another user to the client's listener.
 */
public class CustomMessageFromServerHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        MilatroConnectionListener listener = milatroClient.getConnectionListener();
        if (listener != null) {
            listener.onCustomMessage(r.getString("from", ""), r.response.optJSONObject("data"));
        }
    }
}
