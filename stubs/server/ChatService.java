// Server replacement, chat part: conversations, participants and messages in memory.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.chat.protocol.CommandType;

public class ChatService {
    private final MilatroServer server;
    private final Map<String, Conv> convs = new LinkedHashMap<>();
    /** The agent that each routed support chat waits for, by convId. */
    private final Map<String, String> routes = new HashMap<>();
    /** The users each user blocked: their messages no longer reach the blocker. */
    private final Map<String, Set<String>> blocked = new HashMap<>();
    /** Each user's push registrations, as "package token". */
    private final Map<String, Set<String>> pushTokens = new HashMap<>();
    private int ids;
    private long clock;

    /** One conversation: its participants' roles in joining order, what each has seen, its messages by seq. */
    private static final class Conv {
        final String id;
        final String creator;
        final long created;
        final Map<String, String> roles = new LinkedHashMap<>();
        final Map<String, Long> seen = new HashMap<>();
        final List<JSONObject> messages = new ArrayList<>();
        String name;
        String imageUrl;
        boolean group;
        boolean ended;
        int channelType;
        long lastUpdate;

        Conv(String id, String creator, long created) {
            this.id = id;
            this.creator = creator;
            this.created = created;
            this.lastUpdate = created;
        }
    }

    ChatService(MilatroServer server) {
        this.server = server;
    }

    synchronized boolean handle(MilatroServer.Peer peer, CommandType type, JSONObject request) throws JSONException {
        String user = peer.userId;
        JSONObject reply = MilatroServer.result(request, 0, null);
        switch (type) {
            case CHAT_CONVERSATION_LOAD:
                JSONArray list = new JSONArray();
                for (Conv conv : convs.values()) {
                    if (conv.roles.containsKey(user)) {
                        list.put(json(conv, user));
                    }
                }
                reply.put("listConvs", list);
                break;
            case CHAT_CREATE_CONVERSATION:
                Conv conv = new Conv("conv" + ++ids, user, now());
                conv.name = request.optString("convName");
                conv.group = request.optBoolean("isGroup");
                conv.roles.put(user, "admin");
                for (String userId : strings(request.optJSONArray("userIds"))) {
                    conv.roles.putIfAbsent(userId, "member");
                }
                convs.put(conv.id, conv);
                reply.put("listConvs", new JSONArray().put(json(conv, user)));
                break;
            case CHAT_BLOCK_USER:
                String userId = request.optString("userId");
                if (userId.isEmpty() || userId.equals(user)) {
                    reply = MilatroServer.result(request, 400, "Cannot block " + userId);
                } else {
                    blocked.computeIfAbsent(user, k -> new HashSet<>()).add(userId);
                }
                break;
            case PUSH_DEVICE_TOKEN_REGISTER:
                String token = request.optString("token");
                if (token.isEmpty()) {
                    reply = MilatroServer.result(request, 400, "No push token");
                } else if (!pushTokens.computeIfAbsent(user, k -> new HashSet<>())
                        .add(request.optString("packageName") + " " + token)) {
                    reply = MilatroServer.result(request, 2, "Already registered");
                }
                break;
            case GET_CONVERSATION:
            case CHAT_DELETE_CONVERSATION:
            case CHAT_MESSAGE:
            case CHAT_MESSAGE_LOAD:
            case GET_MESSAGES_INFO:
            case ADD_PARTICIPANTS:
            case REMOVE_PARTICIPANTS:
            case DELETE_MESSAGES:
            case UPDATE_CONVERSATION:
            case CHAT_SET_ROLE:
            case END_CHAT:
            case CHAT_REVOKE_MESSAGE:
            case CHAT_AGENT_RESPONSE:
                reply = inConversation(user, type, request);
                break;
            default:
                return false;
        }
        peer.send(type, reply);
        return true;
    }

    /** A request on one conversation, refused unless the user takes part in it (or is the agent it waits for). */
    private JSONObject inConversation(String user, CommandType type, JSONObject request) throws JSONException {
        String convId = request.optString("convId");
        Conv conv = convs.get(convId);
        boolean agent = type == CommandType.CHAT_AGENT_RESPONSE;
        if (conv == null || !(agent ? user.equals(routes.get(convId)) : conv.roles.containsKey(user))) {
            String message = conv == null ? "No conversation " + convId
                    : agent ? "No chat request of " + convId + " for " + user : user + " is not a participant of " + convId;
            return MilatroServer.result(request, conv == null ? 404 : 403, message).put("convId", convId);
        }
        JSONObject reply = MilatroServer.result(request, 0, null).put("convId", convId);
        JSONArray changed = new JSONArray();
        switch (type) {
            case GET_CONVERSATION:
                return reply.put("listConvs", new JSONArray().put(json(conv, user)));
            case CHAT_DELETE_CONVERSATION:
                convs.remove(convId);
                return reply;
            case CHAT_MESSAGE:
                long created = now();
                JSONObject message = new JSONObject().put("msgId", "msg" + ++ids).put("convId", convId)
                        .put("sender", user).put("seq", conv.messages.size() + 1).put("type", request.optInt("type"))
                        .put("content", request.optString("content")).put("created", created);
                conv.messages.add(message);
                conv.seen.put(user, (long) conv.messages.size());
                conv.lastUpdate = created;
                push(conv, user, CommandType.CHAT_MESSAGE_FROM_SERVER, message);
                return reply.put("localDbId", request.optString("localDbId")).put("msgId", message.get("msgId"))
                        .put("seq", message.get("seq")).put("created", created);
            case CHAT_MESSAGE_LOAD:
                List<JSONObject> picked = new ArrayList<>();
                for (JSONObject m : conv.messages) {
                    long seq = m.getLong("seq");
                    if (seq > request.optLong("seqFrom") && seq < request.optLong("seqTo", Long.MAX_VALUE)
                            && (!m.optBoolean("deleted") || request.optInt("loadDeletedMsg") == 1)) {
                        picked.add(m);
                    }
                }
                if ("DESC".equals(request.optString("sort"))) {
                    Collections.reverse(picked);
                }
                picked = picked.subList(0, Math.min(request.optInt("count", picked.size()), picked.size()));
                return reply.put("msgs", shown(picked, request));
            case GET_MESSAGES_INFO:
                List<JSONObject> named = new ArrayList<>();
                for (String msgId : request.optString("msgIds").split(",")) {
                    JSONObject m = message(conv, msgId);
                    if (m != null) {
                        named.add(m);
                    }
                }
                return reply.put("msgs", shown(named, request));
            case ADD_PARTICIPANTS:
                for (String userId : strings(request.optJSONArray("userIds"))) {
                    if (conv.roles.putIfAbsent(userId, "member") == null) {
                        changed.put(new JSONObject().put("user", userId).put("role", "member"));
                    }
                }
                return reply.put("added", changed);
            case REMOVE_PARTICIPANTS:
                for (String userId : strings(request.optJSONArray("userIds"))) {
                    if (conv.roles.remove(userId) != null) {
                        changed.put(new JSONObject().put("user", userId));
                    }
                }
                return reply.put("removed", changed);
            case DELETE_MESSAGES:
            case CHAT_REVOKE_MESSAGE:
                // A message is deleted by any participant, revoked only by its sender.
                boolean revoke = type == CommandType.CHAT_REVOKE_MESSAGE;
                for (String msgId : strings(request.optJSONArray("msgIds"))) {
                    JSONObject m = message(conv, msgId);
                    if (m != null && (!revoke || user.equals(m.getString("sender")))) {
                        m.put(revoke ? "revoked" : "deleted", true);
                        changed.put(msgId);
                    }
                }
                if (revoke) {
                    push(conv, user, CommandType.CHAT_REVOKE_MESSAGE_FROM_SERVER,
                            new JSONObject().put("convId", convId).put("msgIds", changed));
                }
                return reply.put("msgIds", changed);
            case UPDATE_CONVERSATION:
                conv.name = request.optString("groupName", conv.name);
                conv.imageUrl = request.optString("imageUrl", conv.imageUrl);
                conv.lastUpdate = now();
                return reply;
            case CHAT_SET_ROLE:
                String userId = request.optString("userId");
                if (conv.roles.replace(userId, request.optString("role")) == null) {
                    return MilatroServer.result(request, 404, userId + " is not a participant of " + convId);
                }
                return reply.put("userId", userId).put("role", conv.roles.get(userId));
            case END_CHAT:
                conv.ended = true;
                conv.lastUpdate = now();
                return reply;
            default: // CHAT_AGENT_RESPONSE
                boolean answer = request.optBoolean("answer");
                routes.remove(convId);
                if (answer) {
                    conv.roles.putIfAbsent(user, "member");
                }
                return reply.put("answer", answer);
        }
    }

    /** Routes the support chat to the agent, who hears it as a chat request. */
    public synchronized void routeToAgent(String convId, String agentId) throws JSONException {
        Conv conv = convs.get(convId);
        conv.channelType = 1;
        routes.put(convId, agentId);
        server.push(agentId, CommandType.CHAT_ROUTE_TO_AGENT, new JSONObject().put("id", "request" + ++ids)
                .put("convId", convId).put("customerId", conv.creator).put("name", conv.name).put("created", now()));
    }

    /** The agent left the routed support chat unanswered: the request is withdrawn. */
    public synchronized void timeoutRoute(String convId) throws JSONException {
        String agentId = routes.remove(convId);
        if (agentId != null) {
            server.push(agentId, CommandType.TIMEOUT_ROUTE_TO_AGENT, new JSONObject().put("convId", convId));
        }
    }

    /** The conversation as the viewer sees it. */
    private JSONObject json(Conv conv, String viewer) throws JSONException {
        JSONObject last = conv.messages.isEmpty() ? new JSONObject() : conv.messages.get(conv.messages.size() - 1);
        long seen = conv.seen.getOrDefault(viewer, 0L);
        JSONArray participants = new JSONArray();
        for (Map.Entry<String, String> p : conv.roles.entrySet()) {
            long seq = conv.seen.getOrDefault(p.getKey(), 0L);
            participants.put(new JSONObject().put("user", p.getKey()).put("role", p.getValue())
                    .put("lastMsgSeqReceived", seq).put("lastMsgSeqSeen", seq));
        }
        int unread = 0;
        for (JSONObject m : conv.messages) {
            unread += m.getLong("seq") > seen && !viewer.equals(m.getString("sender")) ? 1 : 0;
        }
        return new JSONObject().put("convId", conv.id).put("convName", conv.name).put("creator", conv.creator)
                .put("isGroup", conv.group).put("created", conv.created).put("lastUpdate", conv.lastUpdate)
                .put("lastTimeNewMsg", last.optLong("created", conv.created)).put("lastMsg", last)
                .put("lastMsgType", last.optInt("type")).put("lastMsgSender", last.optString("sender"))
                .put("lastMsgId", last.optString("msgId")).put("convLastSeq", conv.messages.size())
                .put("lastMsgSeqReceived", seen).put("unread", unread).put("participants", participants)
                .put("channelType", conv.channelType).put("ended", conv.ended);
    }

    /** The messages as a reply lists them: a deleted one keeps its content only if the request asks for it. */
    private static JSONArray shown(List<JSONObject> messages, JSONObject request) throws JSONException {
        JSONArray shown = new JSONArray();
        for (JSONObject m : messages) {
            boolean hide = m.optBoolean("deleted") && request.optInt("loadDeletedMsgContent") != 1;
            shown.put(hide ? new JSONObject(m.toString()).put("content", "") : m);
        }
        return shown;
    }

    private static JSONObject message(Conv conv, String msgId) {
        for (JSONObject m : conv.messages) {
            if (msgId.equals(m.optString("msgId"))) {
                return m;
            }
        }
        return null;
    }

    /** Pushes to every other participant who has not blocked the sender. */
    private void push(Conv conv, String sender, CommandType type, JSONObject body) {
        for (String userId : conv.roles.keySet()) {
            if (!userId.equals(sender) && !blocked.getOrDefault(userId, Collections.emptySet()).contains(sender)) {
                server.push(userId, type, body);
            }
        }
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> strings = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    /** The time in ms, rising with every call so that updates keep their order. */
    private long now() {
        return clock = Math.max(clock + 1, System.currentTimeMillis());
    }
}
