/*
 * Turns the login reply's result code into client state. Zero marks the client logged in under the
 * returned userId and then tells the listener it is connected. Any other code goes, with the
 * server's message, to the listener's login-error callback.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;

import app.chat.protocol.CallRequest;

/**
 * Handles the login reply: the client is logged in as the userId it gives, or the login is refused.
 */
public class AuthenHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            MilatroConnectionListener listener = milatroClient.getConnectionListener();
            if (code == 0) {
                // Set before onConnected so the listener already sees the client as logged in.
                milatroClient.setLoggedIn(r.getString("userId"));
                if (listener != null) {
                    listener.onConnected(milatroClient);
                }
            } else if (listener != null) {
                listener.onLoginError(milatroClient, code, r.getString("message", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
