/*
 * Exercises the reply and push handlers without a server. A test builds the JSON body that a
 * server packet would carry and hands it to the handler registered for its command in
 * CommandHandler.handlers. It then checks the listener, user me's rows in ConversationStore and
 * the recorded change events. A request's listener is put in the client's callback map under its
 * request id before the matching reply is received. An r of 0 in a body marks success; any other r
 * is the error code reported with the message.
 */
package app.chat.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.call.core.CallCounter;
import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;

/**
 * Chat replies and pushes as the client's link hands them to CommandHandler.handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRepliesTest {
    private MilatroClient client;
    private ConversationStore store;
    /**
     * Filled by the client's change listener in the order the events are raised.
     */
    private final List<MilatroChange> changes = new ArrayList<>();

    /** Records what a request's listener heard. */
    private static class Heard<T> implements CallbackListener<T>, StatusListener {
        /**
         * success and error are set independently, and each test checks the one it expects.
         */
        T result;
        boolean success;
        MilatroError error;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            this.success = true;
        }

        @Override
        public void onSuccess() {
            this.success = true;
        }

        @Override
        public void onError(MilatroError error) {
            this.error = error;
        }
    }

    @Before
    public void setUp() {
        // A fresh client marked as logged in as me, with no server link. The store is the one for
        // its context.
        client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.setLoggedIn("me");
        client.setChangeEventListener(changes::add);
        store = ConversationStore.getInstance(client.getContext());
    }

    /** Hands an incoming packet to its handler, as the link's reader does, and waits for the executor. */
    private void receive(CommandType type, JSONObject body) throws Exception {
        CommandHandler.handlers.get(type.code).handle(client, new CallRequest(type.code, body.toString()));
        // Waiting on an empty task lets work the handler queued on the executor finish before the
        // test looks at the store or the listeners.
        client.getExecutor().submit(() -> { }).get();
    }

    private <T> Heard<T> await(int requestId) {
        Heard<T> heard = new Heard<>();
        // Stands in for a sent request: the reply's requestId finds this listener in the client's
        // map.
        client.getCallbackListeners().put(requestId, heard);
        return heard;
    }

    private static JSONObject participant(String user, long received, long seen) throws Exception {
        return new JSONObject().put("user", user).put("lastMsgSeqReceived", received).put("lastMsgSeqSeen", seen)
                .put("role", "member").put("displayName", user.toUpperCase());
    }

    private static JSONObject conversation(String convId, String name, long lastUpdate, String localDbId) throws Exception {
        // Every conversation has convLastSeq 5 and two participants: me at 5 received and 5 seen,
        // and bob at 5 received and 4 seen. It also has unread 2, creator me, and lastUpdate as
        // its update time.
        JSONObject json = new JSONObject().put("convId", convId).put("lastTimeNewMsg", lastUpdate).put("lastMsgType", 0)
                .put("unread", 2).put("lastUpdate", lastUpdate).put("created", 1).put("creator", "me")
                .put("lastMsg", new JSONObject().put("content", "hi")).put("isGroup", true).put("convName", name)
                .put("convLastSeq", 5).put("participants", new JSONArray().put(participant("me", 5, 5)).put(participant("bob", 5, 4)));
        // localDbId is omitted when null, so a stored copy keeps the local id it already has.
        return localDbId == null ? json : json.put("localDbId", localDbId);
    }

    private List<Conversation> load(int requestId, JSONObject... conversations) throws Exception {
        Heard<List<Conversation>> heard = await(requestId);
        // r 0 marks success, and listConvs is the JSON array of the given conversations.
        receive(CommandType.CHAT_CONVERSATION_LOAD, new JSONObject().put("r", 0).put("requestId", requestId)
                .put("listConvs", new JSONArray(List.of(conversations))));
        assertTrue(heard.success);
        return heard.result;
    }

    @Test
    public void loadedConversationsAreStoredAndANewerStoredCopyWins() throws Exception {
        List<Conversation> list = load(101, conversation("c1", "First", 100, "L1"), conversation("c2", "Second", 300, null));
        // c2 has lastUpdate 300 and c1 has 100, so c2 comes first, and the callback is removed
        // from the map once its reply has been handled.
        assertEquals("c2", list.get(0).getId());
        assertFalse(client.getCallbackListeners().containsKey(101));
        Conversation stored = store.getConversation("c1", "me");
        assertEquals("First", stored.getName());
        assertEquals("L1", stored.getLocalId());
        assertEquals(2, stored.getParticipants().size());
        assertEquals(2, stored.getTotalUnread());
        // bob received 5 but saw only 4 of convLastSeq 5
        assertEquals(Message.State.DELIVERED.getValue(), stored.getLastMsgState());
        // The stored update time is taken from lastUpdate.
        assertEquals(100, stored.getUpdateAt());

        // An older server copy: the stored one is returned and kept, its local id too.
        list = load(102, conversation("c1", "Stale", 50, null));
        assertEquals("First", list.get(0).getName());
        assertEquals("First", store.getConversation("c1", "me").getName());

        // A newer server copy is written over the same row.
        load(103, conversation("c1", "Renamed", 200, null));
        Conversation updated = store.getConversation("c1", "me");
        assertEquals("Renamed", updated.getName());
        // The same dbId shows the row was updated in place rather than added a second time.
        assertEquals(stored.getDbId(), updated.getDbId());
        assertEquals("L1", updated.getLocalId());
    }

    @Test
    public void removingSelfMarksTheConversationLeft() throws Exception {
        load(201, conversation("c1", "First", 100, null));
        Heard<List<User>> heard = await(202);
        // The removed list names me, the logged-in user, so the handler drops me from the
        // participants and marks the conversation left, leaving bob as the only participant.
        receive(CommandType.REMOVE_PARTICIPANTS, new JSONObject().put("r", 0).put("requestId", 202).put("convId", "c1")
                .put("removed", new JSONArray().put(new JSONObject().put("user", "me"))));
        assertEquals("me", heard.result.get(0).getUserId());
        Conversation stored = store.getConversation("c1", "me");
        assertEquals(Conversation.STATE_LEFT, stored.getState());
        assertEquals(1, stored.getParticipants().size());
        assertEquals("bob", stored.getParticipants().get(0).getUserId());
        assertEquals(MilatroChange.Type.UPDATE, changes.get(0).getType());

        // A refusal needs no convId: the callback hears the server's code and message.
        Heard<List<User>> refused = await(203);
        receive(CommandType.REMOVE_PARTICIPANTS, new JSONObject().put("r", 4).put("requestId", 203).put("message", "not allowed"));
        assertEquals(4, refused.error.getCode());
        assertEquals("not allowed", refused.error.getMessage());
    }

    @Test
    public void revokeReplyReachesItsCallbackOnSuccessAndOnError() throws Exception {
        // A message pushed from another user is stored and raised as an INSERT, so the revoke
        // below has a row to flag.
        receive(CommandType.CHAT_MESSAGE_FROM_SERVER, new JSONObject().put("msgId", "m1").put("convId", "c1")
                .put("sender", "bob").put("seq", 3).put("type", 1).put("content", "hello").put("created", 10));
        assertEquals(MilatroChange.Type.INSERT, changes.get(0).getType());

        Heard<JSONArray> heard = await(301);
        // The reply's msgIds array reaches the callback as its result, and each listed stored
        // message is flagged revoked.
        receive(CommandType.CHAT_REVOKE_MESSAGE, new JSONObject().put("r", 0).put("requestId", 301).put("convId", "c1")
                .put("msgIds", new JSONArray().put("m1")));
        assertEquals("m1", heard.result.getString(0));
        assertTrue(store.getMessage("c1", "me", "m1").revoked);

        Heard<JSONArray> refused = await(302);
        // With r 3 the callback hears code 3 and the message, and success stays false. The
        // listener is removed just as it is after a success.
        receive(CommandType.CHAT_REVOKE_MESSAGE, new JSONObject().put("r", 3).put("requestId", 302).put("message", "too late"));
        assertFalse(refused.success);
        assertEquals(3, refused.error.getCode());
        assertEquals("too late", refused.error.getMessage());
        assertFalse(client.getCallbackListeners().containsKey(302));
    }

    @Test
    public void aSentMessageTakesTheServersIdAndItsListenerHears() throws Exception {
        // Loading c1 first gives sendMessage a stored conversation.
        Conversation conversation = load(401, conversation("c1", "First", 100, null)).get(0);
        Message message = new Message();
        message.content = "hello";
        Heard<Void> heard = new Heard<>();
        conversation.sendMessage(client, message, heard);
        // Waiting on the executor lets the queued send finish, after which the stored last message
        // is PENDING.
        client.getExecutor().submit(() -> { }).get();
        assertEquals(Message.State.PENDING.getValue(), conversation.getLastMessage(client.getContext()).state);
        // CallCounter.counter is read as the id of the request just sent, and its listener is
        // registered in CallCounter.listeners under that id.
        int requestId = CallCounter.counter;
        assertSame(heard, CallCounter.listeners.get(requestId));

        // The reply names the message by localDbId and gives it server id m7 and sequence 6. The
        // stored row takes both and becomes SENT, and the listener entry is cleared.
        receive(CommandType.CHAT_MESSAGE, new JSONObject().put("r", 0).put("requestId", requestId)
                .put("localDbId", message.localId).put("msgId", "m7").put("seq", 6).put("created", 20));
        assertTrue(heard.success);
        Message stored = conversation.getLastMessage(client.getContext());
        assertEquals("m7", stored.id);
        assertEquals(6, stored.sequence);
        assertEquals(Message.State.SENT.getValue(), stored.state);
        assertNull(CallCounter.listeners.get(requestId));
    }
}
