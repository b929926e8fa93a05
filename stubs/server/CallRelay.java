// Server replacement, call part: relays calls between the two users' connections.
package server;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.protocol.CommandType;

class CallRelay {
    private final MilatroServer server;

    CallRelay(MilatroServer server) {
        this.server = server;
    }

    boolean handle(MilatroServer.Peer peer, CommandType type, JSONObject request) throws JSONException {
        return false;
    }
}
