/*
 * Carries one command packet in either direction: the code names the command, outgoing bodies are
 * filled through put() and serialized by toBytes(), and incoming text is read once by parse() into
 * response. The typed getters all read response, so parse() must run before any of them, or they
 * dereference null.
 */
package app.chat.protocol;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * One packet of the client's link: the command's code and a JSON body. Outgoing packets are built
 * with put(); incoming ones hold the body's text until parse() reads it into response.
 */
public class CallRequest {
    public final short code;
    private final JSONObject body = new JSONObject();
    /**
     * Raw JSON of an incoming packet; it is null for packets built from a CommandType.
     */
    private final String text;
    /**
     * Null until parse() runs. It is public so that handlers can reach org.json accessors the
     * getters lack, such as getJSONArray.
     */
    public JSONObject response;

    public CallRequest(CommandType type) {
        this.code = type.code;
        this.text = null;
    }

    public CallRequest(short code, String text) {
        this.code = code;
        this.text = text;
    }

    public void put(String key, Object value) {
        try {
            body.put(key, value);
        } catch (JSONException e) {
            // Rethrown unchecked so callers building packets need not handle JSONException, which
            // org.json raises for a null key or a non-finite number.
            throw new IllegalArgumentException(e);
        }
    }

    /** The body as sent: UTF-8 JSON. */
    public byte[] toBytes() {
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    public void parse() {
        // Repeat calls keep the first result, so several handlers can call parse() on the same
        // packet.
        if (response != null) {
            return;
        }
        try {
            // An outgoing packet has no text, so it is read back from its own body.
            response = new JSONObject(text == null ? body.toString() : text);
        } catch (JSONException e) {
            // Malformed text yields an empty object: the strict getters then throw JSONException,
            // and the opt-based ones return their defaults.
            response = new JSONObject();
        }
    }

    public Object get(String key) throws JSONException {
        return response.get(key);
    }

    public Object getObject(String key) {
        return response.opt(key);
    }

    public int getInt(String key) throws JSONException {
        return response.getInt(key);
    }

    public boolean getBoolean(String key) throws JSONException {
        return response.getBoolean(key);
    }

    public String getString(String key) throws JSONException {
        return response.getString(key);
    }

    public String getString(String key, String defaultValue) {
        return response.optString(key, defaultValue);
    }
}
