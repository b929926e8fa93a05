/*
 * MilatroClient calls onDisconnected both when the link cannot be opened and when a logged-in link
 * closes; its own close handling skips the call for a link that never logged in.
 */
package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONObject;

/**
 * Hears the client's own events: its link to the server, incoming calls and custom messages.
 */
public interface MilatroConnectionListener {
    void onConnected(MilatroClient client);

    void onDisconnected(MilatroClient client);

    /** The server refused the login token. */
    void onLoginError(MilatroClient client, int code, String message);

    void onIncomingCall(MilatroCall call);

    void onCustomMessage(String from, JSONObject data);
}
