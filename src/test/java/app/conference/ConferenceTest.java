/*
 * Checks the room link's framing against a raw loopback socket that plays the server. The client
 * writes one JSON object per line; a send with a callback carries an "id", and a reply {"ack": id,
 * "args": [...]} must reach that callback even when replies arrive out of order. A named event
 * from the server goes to the handler registered on the pending connection, and the handler's ack
 * is written back with the event's id.
 */
package app.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.network.async.AppConfig;
import app.network.async.future.Deferred;
import app.network.async.http.ConnectionManager;
import app.network.async.http.signaling.ConnectFlow;
import app.network.async.http.signaling.SignalingSession;
import app.network.async.http.signaling.SignalingUrl;
import app.transport.async.http.socket.SignalingConnection;

public class ConferenceTest {
    /**
     * Hands callbacks from the link's threads to the test thread, which polls with a timeout.
     */
    private final BlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();

    @Test
    public void roomLinkMatchesAcksByIdAndAnswersTheServersEvents() throws Exception {
        // Port 0 picks a free port, and binding to loopback keeps the socket local; a backlog of 1
        // is enough for a single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SignalingUrl url = new SignalingUrl("http://127.0.0.1:" + server.getLocalPort());
            SignalingSession session = new SignalingSession(new ConnectionManager(AppConfig.instance), url);
            Deferred deferred = new Deferred();
            // The connection is placed in pendingConnections before connect, so the handler
            // registered next is in place when the link opens; the ConnectFlow callback does
            // nothing.
            session.pendingConnections.add(new SignalingConnection(session, "", new ConnectFlow(url, (e, c) -> { }, deferred, session)));
            session.pendingConnections.get(0).eventEmitter.on("onAddStream", (args, ack) -> {
                heard.add(new Object[]{"onAddStream", args, null});
                // The handler answers every onAddStream with [true] through its ack.
                ack.onResponse(new JSONArray().put(true));
            });
            session.connect(deferred);
            // accept comes after connect because the session dials the port itself; deferred
            // resolves to the opened connection.
            try (Socket link = server.accept()) {
                SignalingConnection connection = deferred.get(10, TimeUnit.SECONDS);
                connection.send("publish", new JSONArray().put("a"), result -> heard.add(new Object[]{"publish", result, null}));
                connection.send("unpublish", new JSONArray().put("b"), result -> heard.add(new Object[]{"unpublish", result, null}));
                // With no callback the frame goes out without an id, as the third line read below
                // confirms.
                connection.send("signaling_message", new JSONArray().put("c"), null);
                BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
                // Lines arrive in send order, so the first two ids belong to publish and
                // unpublish.
                int publishId = new JSONObject(in.readLine()).getInt("id");
                int unpublishId = new JSONObject(in.readLine()).getInt("id");
                assertFalse(new JSONObject(in.readLine()).has("id"));

                // The acks are sent in reverse order; since unpublish is heard first and publish's
                // result is "server-1", replies are matched by id rather than by order.
                write(link, "{\"ack\":" + unpublishId + ",\"args\":[true]}");
                write(link, "{\"ack\":" + publishId + ",\"args\":[\"server-1\"]}");
                assertEquals("unpublish", heard.poll(10, TimeUnit.SECONDS)[0]);
                assertEquals("server-1", ((JSONArray) heard.poll(10, TimeUnit.SECONDS)[1]).getString(0));

                // A server event carries an id when it expects an answer.
                write(link, "{\"name\":\"onAddStream\",\"args\":[{\"id\":\"s1\"}],\"id\":9}");
                assertEquals("s1", ((JSONArray) heard.poll(10, TimeUnit.SECONDS)[1]).getJSONObject(0).getString("id"));
                JSONObject ack = new JSONObject(in.readLine());
                // The handler's ack goes back carrying the event's id 9 and the handler's [true].
                assertEquals(9, ack.getInt("ack"));
                assertTrue(ack.getJSONArray("args").getBoolean(0));
            }
        }
    }

    private static void write(Socket link, String line) throws Exception {
        // A fresh writer each time is left unclosed, because closing it would close the socket's
        // output stream.
        Writer out = new OutputStreamWriter(link.getOutputStream(), StandardCharsets.UTF_8);
        out.write(line + "\n");
        out.flush();
    }
}
