/*
 * Immutable value for one ICE server entry: its URL plus the username and password that go with
 * it.
 */
package app.call.media;

/**
 * One STUN or TURN server of a call, as the server lists it in "iceServers".
 */
public class IceServerConfig {
    public final String url;
    public final String username;
    public final String password;

    public IceServerConfig(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }
}
