// Server replacement: the library's server can't be had, so this plain program serves the client's
// link (packets of code, length and JSON body), keeping users, calls, chats and rooms in memory.
package server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.chat.protocol.CommandType;

/**
 * Accepts client connections on a loopback socket, giving each one daemon reader thread, and reads
 * packets made of a two-byte command code, a four-byte length and a UTF-8 JSON body. An AUTHEN
 * packet whose token payload names a userId registers the connection under that user. Before that,
 * other known commands get r 401. After it, PING is answered here, while other commands are tried
 * in turn on CallRelay, ChatService and RoomService, with r 400 when none takes them. A packet
 * with unreadable JSON is logged and skipped, and a closed connection is dropped from its user's
 * set. A separate loopback HTTP endpoint keeps POSTed stats bodies tagged with the token's user.
 */
public class MilatroServer {
    private final ServerSocket link;
    private final HttpServer statsServer;
    /** The connections of each logged-in user: one for each device, each kept until it closes. */
    final Map<String, Set<Peer>> users = new ConcurrentHashMap<>();
    /** Each stats upload received: its bearer token's user and its JSON body. */
    public final List<JSONObject> statsReceived = Collections.synchronizedList(new ArrayList<>());
    final CallRelay calls = new CallRelay(this);
    final RoomService rooms;
    /** The chat part, also for the calls that no client starts. */
    public final ChatService chats = new ChatService(this);

    /** One client's connection. */
    static final class Peer {
        final Socket socket;
        final DataOutputStream out;
        volatile String userId;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void send(CommandType type, JSONObject body) {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            try {
                synchronized (out) {
                    out.writeShort(type.code);
                    out.writeInt(bytes.length);
                    out.write(bytes);
                    out.flush();
                }
            } catch (IOException ignored) {
                // the reader sees the closed socket and drops the peer
            }
        }
    }

    /** Starts the server on loopback; a port of 0 takes a free one. */
    public MilatroServer(int linkPort, int statsPort, int roomPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        rooms = new RoomService(roomPort);
        link = new ServerSocket(linkPort, 50, loopback);
        statsServer = HttpServer.create(new InetSocketAddress(loopback, statsPort), 0);
        statsServer.createContext("/stats", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String userId = auth == null ? null : userOf(auth.replaceFirst("^Bearer ", ""));
                int status = userId != null && "POST".equals(exchange.getRequestMethod()) ? 200 : 401;
                if (status == 200) {
                    statsReceived.add(body.put("tokenUser", userId));
                }
                exchange.sendResponseHeaders(status, -1);
            } catch (JSONException e) {
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        statsServer.start();
        Thread acceptor = new Thread(this::accept, "server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return link.getLocalPort();
    }

    public String getStatsUrl() {
        return "http://localhost:" + statsServer.getAddress().getPort() + "/stats";
    }

    public void close() throws IOException {
        link.close();
        statsServer.stop(0);
        rooms.close();
        for (Set<Peer> peers : users.values()) {
            for (Peer peer : peers) {
                peer.socket.close();
            }
        }
    }

    private void accept() {
        while (!link.isClosed()) {
            try {
                Peer peer = new Peer(link.accept());
                Thread reader = new Thread(() -> serve(peer), "server-peer");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Peer peer) {
        try (DataInputStream in = new DataInputStream(peer.socket.getInputStream())) {
            while (true) {
                short code = in.readShort();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                CommandType type = typeOf(code);
                try {
                    JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    if (type == CommandType.AUTHEN) {
                        login(peer, request);
                    } else if (peer.userId == null) {
                        reply(peer, type, request, 401, "Not logged in.");
                    } else if (type != null) {
                        handle(peer, type, request);
                    }
                } catch (JSONException e) {
                    System.err.println("server: bad packet " + code + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            if (peer.userId != null) {
                users.computeIfPresent(peer.userId, (userId, peers) -> {
                    peers.remove(peer);
                    return peers.isEmpty() ? null : peers;
                });
            }
        }
    }

    private void handle(Peer peer, CommandType type, JSONObject request) throws JSONException {
        switch (type) {
            case PING:
                reply(peer, type, request, 0, null);
                break;
            default:
                if (!calls.handle(peer, type, request) && !chats.handle(peer, type, request)
                        && !rooms.handle(peer, type, request)) {
                    reply(peer, type, request, 400, "Unsupported command " + type);
                }
        }
    }

    private void login(Peer peer, JSONObject request) throws JSONException {
        String userId = userOf(request.optString("token"));
        if (userId == null) {
            reply(peer, CommandType.AUTHEN, request, 401, "Invalid token.");
            return;
        }
        peer.userId = userId;
        users.compute(userId, (k, peers) -> {
            peers = peers == null ? ConcurrentHashMap.newKeySet() : peers;
            peers.add(peer);
            return peers;
        });
        peer.send(CommandType.AUTHEN, result(request, 0, null).put("userId", userId));
    }

    /** The user's connections; none when the user is offline. */
    Set<Peer> connections(String userId) {
        return users.getOrDefault(userId, Collections.emptySet());
    }

    /** Pushes to each of the user's connections. */
    void push(String userId, CommandType type, JSONObject body) {
        for (Peer peer : connections(userId)) {
            peer.send(type, body);
        }
    }

    /**
     * The user a JWT-shaped token names in its payload's userId; null for an empty or unreadable
     * token. Sign-in is not rebuilt here, so no signature is checked.
     */
    static String userOf(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            String userId = new JSONObject(payload).optString("userId");
            return userId.isEmpty() ? null : userId;
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    /** The reply's body: the request's requestId, r, and message when r isn't 0. */
    static JSONObject result(JSONObject request, int r, String message) throws JSONException {
        JSONObject body = new JSONObject().put("requestId", request.optInt("requestId")).put("r", r);
        return message == null ? body : body.put("message", message);
    }

    static void reply(Peer peer, CommandType type, JSONObject request, int r, String message) throws JSONException {
        peer.send(type, result(request, r, message));
    }

    private static CommandType typeOf(short code) {
        for (CommandType type : CommandType.values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }

    /** Starts the server: arguments are the ports of the link, the stats endpoint and the room link. */
    public static void main(String[] args) throws IOException, InterruptedException {
        MilatroServer server = new MilatroServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Integer.parseInt(args[2]));
        System.out.println("server: link on port " + server.getPort() + ", stats at " + server.getStatsUrl()
                + ", room link on port " + server.rooms.getPort());
        Thread.currentThread().join();
    }
}
