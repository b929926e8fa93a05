// Server replacement, conference part: makes and joins rooms on the client's link, and serves each
// room's link on TLS (one JSON object a line: {"name","args","id"} events, {"ack","args"} acks).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLServerSocketFactory;

import app.chat.protocol.CommandType;

/**
 * Hands out room ids from a counter, which stream ids also draw on. Making a room, or joining one
 * that exists, returns a Base64 JSON token that names the TLS room link and carries a one-time
 * tokenId. On the room link each line is a JSON frame. A "token" event uses up the tokenId and
 * puts the member in the room, and publish, subscribe, signaling and unpublish then act on that
 * room. An event with an id gets an ack when its handler returns arguments. Offers are answered
 * with SDP built here, but this code opens no media socket. The first offer for a published stream
 * is kept and announced to every member, and a closed link leaves the room and unpublishes its
 * streams.
 */
class RoomService {
    private final ServerSocket roomLink;
    private final AtomicInteger lastId = new AtomicInteger(100);
    final Map<Integer, Room> rooms = new ConcurrentHashMap<>();
    /** Tokens handed out and not yet used: each admits one room link. */
    private final Map<String, Integer> tokens = new ConcurrentHashMap<>();

    static final class Room {
        final List<Member> members = new CopyOnWriteArrayList<>();
        /** Published streams by id: their JSON, and the publisher's offer once it is announced. */
        final Map<String, JSONObject> streams = new ConcurrentHashMap<>();
        final Map<String, String> offers = new ConcurrentHashMap<>();
        final Map<String, Member> publishers = new ConcurrentHashMap<>();
    }

    /** One room link. */
    final class Member {
        final Socket socket;
        final Writer out;
        Room room;

        Member(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void write(JSONObject frame) {
            try {
                out.write(frame + "\n");
                out.flush();
            } catch (IOException ignored) {
                // the reader sees the closed socket
            }
        }

        void emit(String name, Object... args) throws JSONException {
            write(new JSONObject().put("name", name).put("args", new JSONArray(args)));
        }
    }

    /** The room link listens on loopback with the key of the javax.net.ssl.keyStore setting. */
    RoomService(int port) throws IOException {
        roomLink = SSLServerSocketFactory.getDefault().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "server-room-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int getPort() {
        return roomLink.getLocalPort();
    }

    void close() throws IOException {
        roomLink.close();
    }

    boolean handle(MilatroServer.Peer peer, CommandType type, JSONObject request) throws JSONException {
        switch (type) {
            case VIDEO_CONFERENCE_MAKE_ROOM: {
                int roomId = lastId.incrementAndGet();
                rooms.put(roomId, new Room());
                peer.send(type, MilatroServer.result(request, 0, null).put("roomId", roomId)
                        .put("token", token(roomId, peer.userId)));
                return true;
            }
            case VIDEO_CONFERENCE_JOIN_ROOM: {
                int roomId = request.optInt("roomId");
                JSONObject reply = rooms.containsKey(roomId)
                        ? MilatroServer.result(request, 0, null).put("token", token(roomId, peer.userId))
                        : MilatroServer.result(request, 404, "Room " + roomId + " does not exist.");
                peer.send(type, reply.put("roomId", roomId));
                return true;
            }
            case VIDEO_CONFERENCE_STREAM_ADDED:
            case VIDEO_CONFERENCE_STREAM_REMOVED:
                MilatroServer.reply(peer, type, request, rooms.containsKey(request.optInt("roomId")) ? 0 : 404, null);
                return true;
            default:
                return false;
        }
    }

    /** Base64 of the room link's address and a one-time id that the link checks. */
    private String token(int roomId, String userId) throws JSONException {
        String tokenId = UUID.randomUUID().toString();
        tokens.put(tokenId, roomId);
        JSONObject token = new JSONObject().put("host", "localhost:" + getPort()).put("secure", true)
                .put("tokenId", tokenId).put("roomId", roomId).put("userId", userId);
        return Base64.getEncoder().encodeToString(token.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void accept() {
        while (!roomLink.isClosed()) {
            try {
                Member member = new Member(roomLink.accept());
                Thread reader = new Thread(() -> serve(member), "server-room-member");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Member member) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(member.socket.getInputStream(),
                StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                try {
                    JSONObject frame = new JSONObject(line);
                    if (frame.has("name")) {
                        JSONArray result = event(member, frame.getString("name"), frame.optJSONArray("args"));
                        if (frame.has("id") && result != null) {
                            member.write(new JSONObject().put("ack", frame.get("id")).put("args", result));
                        }
                    }
                } catch (JSONException e) {
                    System.err.println("server: bad room frame: " + e.getMessage());
                }
            }
        } catch (IOException ignored) {
            // the link closed
        }
        leave(member);
    }

    /** Handles one event; returns the ack's arguments. */
    private JSONArray event(Member member, String name, JSONArray args) throws JSONException {
        Room room = member.room;
        switch (name) {
            case "token": {
                JSONObject token = args.getJSONObject(0);
                Integer roomId = tokens.remove(token.optString("tokenId"));
                Room joined = roomId == null || roomId != token.optInt("roomId") ? null : rooms.get(roomId);
                if (joined == null) {
                    return new JSONArray().put("Invalid token.");
                }
                member.room = joined;
                joined.members.add(member);
                JSONArray iceServers = new JSONArray().put(new JSONObject().put("url", "stun:localhost:3478"));
                JSONArray streams = new JSONArray();
                joined.offers.keySet().forEach(id -> streams.put(joined.streams.get(id)));
                return new JSONArray().put("success").put(new JSONObject().put("iceServers", iceServers)
                        .put("streams", streams));
            }
            case "publish": {
                if (room == null) {
                    return new JSONArray().put(JSONObject.NULL);
                }
                String streamId = String.valueOf(lastId.incrementAndGet());
                JSONObject options = args.getJSONObject(0);
                room.streams.put(streamId, new JSONObject().put("id", streamId)
                        .put("audio", options.optBoolean("audio")).put("video", options.optBoolean("video"))
                        .put("data", options.optBoolean("data")).put("attributes", options.optJSONObject("attributes")));
                room.publishers.put(streamId, member);
                return new JSONArray().put(streamId);
            }
            case "subscribe":
                return new JSONArray().put(room != null && room.offers.containsKey(args.getJSONObject(0).optString("streamId")));
            case "signaling_message":
                if (room != null) {
                    signaling(member, room, args.getJSONObject(0));
                }
                return null;
            case "unpublish": {
                String streamId = args.optString(0);
                boolean removed = room != null && room.publishers.get(streamId) == member && unpublish(room, streamId);
                return new JSONArray().put(removed);
            }
            case "unsubscribe":
                return new JSONArray().put(room != null);
            default:
                return null;
        }
    }

    /** Answers an offer, then says "ready"; a published stream is then announced to the room. */
    private void signaling(Member member, Room room, JSONObject message) throws JSONException {
        JSONObject msg = message.optJSONObject("msg");
        String streamId = message.optString("streamId");
        if (msg == null || !"offer".equals(msg.optString("type")) || !room.streams.containsKey(streamId)) {
            return;
        }
        boolean publishing = room.publishers.get(streamId) == member && !room.offers.containsKey(streamId);
        String key = publishing ? "streamId" : "peerId";
        String answer = answer(msg.getString("sdp"), publishing ? null : room.offers.get(streamId));
        member.emit("signaling_message_erizo", new JSONObject().put(key, streamId)
                .put("mess", new JSONObject().put("type", "answer").put("sdp", answer)));
        member.emit("signaling_message_erizo", new JSONObject().put(key, streamId)
                .put("mess", new JSONObject().put("type", "ready")));
        if (publishing) {
            room.offers.put(streamId, msg.getString("sdp"));
            for (Member other : room.members) {
                other.emit("onAddStream", room.streams.get(streamId));
            }
        }
    }

    /**
     * The server's answer to an offer: each offered media line, with the server's candidate, and
     * with the published stream's tracks (from its publisher's offer) when it sends one.
     */
    static String answer(String offer, String published) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String section : offer.split("(?=m=)")) {
            if (!section.startsWith("m=")) {
                continue;
            }
            String kind = section.substring(2).split(" ")[0];
            StringBuilder tracks = new StringBuilder();
            if (published != null) {
                for (String source : published.split("(?=m=)")) {
                    if (source.startsWith("m=" + kind + " ")) {
                        for (String line : source.split("\r?\n")) {
                            if (line.startsWith("a=msid:")) {
                                tracks.append(line).append("\r\n");
                            }
                        }
                    }
                }
            }
            sdp.append(section.split("\r?\n")[0]).append("\r\nc=IN IP4 127.0.0.1\r\n");
            for (String line : section.split("\r?\n")) {
                if (line.startsWith("a=mid:")) {
                    sdp.append(line).append("\r\n");
                }
            }
            sdp.append("a=ice-ufrag:server\r\na=").append(tracks.length() > 0 ? "sendonly" : "recvonly").append("\r\n")
                    .append(tracks).append("a=candidate:1 1 udp 2122260223 127.0.0.1 9 typ host\r\n");
        }
        return sdp.toString();
    }

    private boolean unpublish(Room room, String streamId) throws JSONException {
        room.offers.remove(streamId);
        JSONObject stream = room.streams.remove(streamId);
        if (room.publishers.remove(streamId) == null || stream == null) {
            return false;
        }
        for (Member other : room.members) {
            other.emit("onRemoveStream", new JSONObject().put("id", streamId));
        }
        return true;
    }

    /** A closed link leaves its room; its streams are removed. */
    private void leave(Member member) {
        Room room = member.room;
        if (room == null) {
            return;
        }
        room.members.remove(member);
        try {
            for (Map.Entry<String, Member> entry : room.publishers.entrySet()) {
                if (entry.getValue() == member) {
                    unpublish(room, entry.getKey());
                }
            }
        } catch (JSONException e) {
            System.err.println("server: " + e.getMessage());
        }
    }
}
