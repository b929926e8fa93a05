/*
 * Points clients at a local MilatroServer by writing its host, port and stats URL into JVM-wide
 * system properties. It then builds login tokens and logged-in clients. Each client's listener
 * callbacks become text lines on a queue, which tests read strictly in order through expect, so
 * every awaited event must be the next one logged. Incoming calls also go to their own queue, so a
 * test can take the call object itself.
 */
package server;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Starts the server replacement on free ports and logs clients in to it, for tests and the example. */
public final class Fixture {
    public final MilatroServer server;

    public Fixture() throws IOException {
        // Because 0 is passed here, the port is read back from the server below rather than taken
        // from these arguments.
        server = new MilatroServer(0, 0, 0);
        // System properties are global to the JVM, so the most recently created Fixture decides
        // which server later clients are pointed at.
        System.setProperty("milatro.host", "localhost");
        System.setProperty("milatro.port", String.valueOf(server.getPort()));
        System.setProperty("milatro.statsUrl", server.getStatsUrl());
    }

    /** A JWT-shaped token whose payload names the user. */
    public static String token(String userId) {
        // URL-safe Base64 without padding, as JWT segments use.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"userId\":\"" + userId + "\"}";
        // The header names alg none and the signature segment is empty, so the token ends with a
        // dot.
        return base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** A client logged in as userId, with its events recorded. */
    public static Events login(Context context, String userId) throws InterruptedException {
        MilatroClient client = new MilatroClient(context);
        Events events = new Events(client);
        // The listener is set before connect, so the connected event cannot be missed.
        client.setConnectionListener(events);
        client.connect(token(userId));
        // A login error arrives as a loginError line, which fails the prefix check and so fails
        // the login.
        events.expect("connected");
        return events;
    }

    /** Records the client's events as text, and its incoming calls. */
    public static final class Events implements MilatroConnectionListener {
        public final MilatroClient client;
        /**
         * One line per callback; expect takes them in arrival order.
         */
        public final BlockingQueue<String> log = new LinkedBlockingQueue<>();
        public final BlockingQueue<MilatroCall> incomingCalls = new LinkedBlockingQueue<>();

        public Events(MilatroClient client) {
            this.client = client;
        }

        /** Waits up to 10 s for the next event, which must start with prefix. */
        public String expect(String prefix) throws InterruptedException {
            // poll gives null after 10 s, and the assertion turns that into a failure naming the
            // prefix.
            String event = log.poll(10, TimeUnit.SECONDS);
            assertNotNull("no event " + prefix, event);
            // The event has already been taken off the queue, so an event that does not match is
            // lost along with the failure.
            if (!event.startsWith(prefix)) {
                throw new AssertionError("expected " + prefix + " but got " + event);
            }
            return event;
        }

        @Override
        public void onConnected(MilatroClient client) {
            log.add("connected " + client.getUserId());
        }

        @Override
        public void onDisconnected(MilatroClient client) {
            log.add("disconnected");
        }

        @Override
        public void onLoginError(MilatroClient client, int code, String message) {
            log.add("loginError " + code + " " + message);
        }

        @Override
        public void onIncomingCall(MilatroCall call) {
            // The call is queued before its log line, so a test that has seen incomingCall in the
            // log can take the call without waiting.
            incomingCalls.add(call);
            log.add("incomingCall " + call.getFrom());
        }

        @Override
        public void onCustomMessage(String from, JSONObject data) {
            // data is written in the compact JSON form of JSONObject.toString.
            log.add("customMessage " + from + " " + data);
        }
    }
}
