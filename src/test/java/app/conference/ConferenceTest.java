package app.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.milatro.MilatroClient;
import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocketFactory;

import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;
import app.chat.request.VideoConferenceJoinRoomHandler;
import app.chat.request.VideoConferenceMakeRoomHandler;
import app.network.async.AppConfig;
import app.network.async.future.Deferred;
import app.network.async.http.ConnectionManager;
import app.network.async.http.signaling.ConnectFlow;
import app.network.async.http.signaling.SignalingSession;
import app.network.async.http.signaling.SignalingUrl;
import app.transport.async.http.socket.SignalingConnection;

@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {
    private final BlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();
    private final MilatroRoomListener listener = (MilatroRoomListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{MilatroRoomListener.class},
            (proxy, method, args) -> heard.add(new Object[]{method.getName(), args[0], args.length > 1 ? args[1] : null}) ? null : null);

    @Test
    public void makeRoomReplyOpensTheRoomLinkOverTls() throws Exception {
        try (ServerSocket server = SSLServerSocketFactory.getDefault().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
            MilatroRoom room = new MilatroRoom(client);
            room.setRoomListener(listener);
            MilatroClient.roomRequests.put(7, room);
            String token = Base64.getEncoder().encodeToString(
                    ("{\"host\":\"localhost:" + server.getLocalPort() + "\",\"secure\":true,\"room\":42}").getBytes(StandardCharsets.UTF_8));

            new VideoConferenceMakeRoomHandler().handle(client, reply(CommandType.VIDEO_CONFERENCE_MAKE_ROOM,
                    "{\"requestId\":7,\"r\":0,\"roomId\":42,\"token\":\"" + token + "\"}"));
            assertEquals(42, room.getId());
            assertEquals(token, room.getToken());
            assertSame(room, client.getRooms().get(42));
            assertNull(MilatroClient.roomRequests.get(7));

            try (Socket link = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
                JSONObject options = new JSONObject(in.readLine());
                assertEquals("connection", options.getString("name"));
                assertFalse(options.has("id"));
                assertTrue(options.getJSONArray("args").getJSONObject(0).getBoolean("secure"));
                JSONObject tokenEvent = new JSONObject(in.readLine());
                assertEquals("token", tokenEvent.getString("name"));
                assertEquals(42, tokenEvent.getJSONArray("args").getJSONObject(0).getInt("room"));

                write(link, "{\"ack\":" + tokenEvent.getInt("id") + ",\"args\":[\"success\",{\"iceServers\":[],\"streams\":[]}]}");
                Object[] event = heard.poll(10, TimeUnit.SECONDS);
                assertEquals("onRoomConnected", event[0]);
                assertSame(room, event[1]);
                assertTrue(room.isConnected());
                assertTrue(client.isInConference());
            }
        }
    }

    @Test
    public void joinRoomErrorReachesTheRoomListener() throws Exception {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        MilatroRoom room = new MilatroRoom(client, 5);
        room.setRoomListener(listener);
        client.getRooms().put(5, room);

        new VideoConferenceJoinRoomHandler().handle(client, reply(CommandType.VIDEO_CONFERENCE_JOIN_ROOM,
                "{\"requestId\":3,\"r\":404,\"roomId\":5,\"message\":\"No such room\"}"));
        Object[] event = heard.poll();
        assertEquals("onRoomError", event[0]);
        assertSame(room, event[1]);
        assertEquals(404, ((MilatroError) event[2]).getCode());
        assertEquals("No such room", ((MilatroError) event[2]).getMessage());
        assertNull(room.getSession());
        assertNull(room.getToken());
    }

    @Test
    public void roomLinkMatchesAcksByIdAndAnswersTheServersEvents() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SignalingUrl url = new SignalingUrl("http://127.0.0.1:" + server.getLocalPort());
            SignalingSession session = new SignalingSession(new ConnectionManager(AppConfig.instance), url);
            Deferred deferred = new Deferred();
            session.pendingConnections.add(new SignalingConnection(session, "", new ConnectFlow(url, (e, c) -> { }, deferred, session)));
            session.pendingConnections.get(0).eventEmitter.on("onAddStream", (args, ack) -> {
                heard.add(new Object[]{"onAddStream", args, null});
                ack.onResponse(new JSONArray().put(true));
            });
            session.connect(deferred);
            try (Socket link = server.accept()) {
                SignalingConnection connection = deferred.get(10, TimeUnit.SECONDS);
                connection.send("publish", new JSONArray().put("a"), result -> heard.add(new Object[]{"publish", result, null}));
                connection.send("unpublish", new JSONArray().put("b"), result -> heard.add(new Object[]{"unpublish", result, null}));
                connection.send("signaling_message", new JSONArray().put("c"), null);
                BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
                int publishId = new JSONObject(in.readLine()).getInt("id");
                int unpublishId = new JSONObject(in.readLine()).getInt("id");
                assertFalse(new JSONObject(in.readLine()).has("id"));

                write(link, "{\"ack\":" + unpublishId + ",\"args\":[true]}");
                write(link, "{\"ack\":" + publishId + ",\"args\":[\"server-1\"]}");
                assertEquals("unpublish", heard.poll(10, TimeUnit.SECONDS)[0]);
                assertEquals("server-1", ((JSONArray) heard.poll(10, TimeUnit.SECONDS)[1]).getString(0));

                write(link, "{\"name\":\"onAddStream\",\"args\":[{\"id\":\"s1\"}],\"id\":9}");
                assertEquals("s1", ((JSONArray) heard.poll(10, TimeUnit.SECONDS)[1]).getJSONObject(0).getString("id"));
                JSONObject ack = new JSONObject(in.readLine());
                assertEquals(9, ack.getInt("ack"));
                assertTrue(ack.getJSONArray("args").getBoolean(0));
            }
        }
    }

    private static CallRequest reply(CommandType type, String body) {
        return new CallRequest(type.code, body);
    }

    private static void write(Socket link, String line) throws Exception {
        Writer out = new OutputStreamWriter(link.getOutputStream(), StandardCharsets.UTF_8);
        out.write(line + "\n");
        out.flush();
    }
}
