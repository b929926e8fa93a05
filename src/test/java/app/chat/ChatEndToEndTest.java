/*
 * Drives the public chat calls end to end. Each test logs clients in to the server replacement
 * through Fixture and calls methods on Conversation, ChatRequest and MilatroClient. It then checks
 * three things: the reply a listener hears, the rows in the shared ConversationStore, and the
 * change events other clients hear. Chat pairs a logged-in client with a queue of its change
 * events. Reply turns listener callbacks into a queue that get and error read with a timeout. Each
 * call is awaited through its Reply before the test asserts on the store or makes the next call.
 */
package app.chat;

import static com.milatro.messaging.MilatroChange.Type.DELETE;
import static com.milatro.messaging.MilatroChange.Type.INSERT;
import static com.milatro.messaging.MilatroChange.Type.UPDATE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.chat.db.ConversationStore;
import app.chat.storage.LocalStorage;
import server.ChatService;
import server.EndToEnd;
import server.Fixture;

/** The chat jobs end to end: clients logged in to the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatEndToEndTest extends EndToEnd {

    /**
     * Every client of a test uses the same context, so one store holds every user's rows, and
     * reads pass a user id to pick that user's copy.
     */
    private static ConversationStore store() {
        return ConversationStore.getInstance(context());
    }

    /** A logged-in client and the changes its listener hears. */
    private static final class Chat {
        final MilatroClient client;
        final BlockingQueue<MilatroChange> changes = new LinkedBlockingQueue<>();

        Chat(String userId) throws InterruptedException {
            client = Fixture.login(context(), userId).client;
            // Every change event of this client lands in the queue, so change can wait for events
            // raised by pushes that result from other clients' actions.
            client.setChangeEventListener(changes::add);
        }

        /** The next change of that type and kind, passing over others. */
        <T> T change(MilatroChange.Type type, Class<T> kind) throws InterruptedException {
            // Polls with a ten-second timeout for each event and consumes events of other types or
            // kinds. For example, waiting for an UPDATE of a Conversation discards an INSERT of a
            // Message, which a later call can then no longer see. A null poll ends the loop in the
            // AssertionError.
            for (MilatroChange c; (c = changes.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (c.getType() == type && kind.isInstance(c.getObject())) {
                    return kind.cast(c.getObject());
                }
            }
            throw new AssertionError("no " + type + " of a " + kind.getSimpleName());
        }
    }

    /** What a listener hears: "ok", a result or an error. */
    private static final class Reply<T> implements StatusListener, CallbackListener<T> {
        /**
         * One queue serves both listener kinds, so a single Reply can be reused across calls as
         * long as each outcome is read before the next call.
         */
        final BlockingQueue<Object> outcomes = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess() {
            outcomes.add("ok");
        }

        @Override
        public void onSuccess(T result) {
            // A null result is queued as the string "null", because LinkedBlockingQueue refuses
            // null elements.
            outcomes.add(result == null ? "null" : result);
        }

        @Override
        public void onError(MilatroError error) {
            outcomes.add(error);
        }

        @SuppressWarnings("unchecked")
        T get() throws InterruptedException { // the result, or "ok" for a StatusListener
            // A timeout yields null and an error yields a MilatroError; both fail the assertion,
            // with the outcome in its message.
            Object outcome = outcomes.poll(10, TimeUnit.SECONDS);
            assertTrue("no success but " + outcome, outcome != null && !(outcome instanceof MilatroError));
            return (T) outcome;
        }

        String error() throws InterruptedException { // "code: message"
            // Returns the outcome's string form without checking its kind. A timeout gives "null",
            // and a success gives "ok" or the result's string, so the comparisons in the tests
            // then fail.
            return String.valueOf(outcomes.poll(10, TimeUnit.SECONDS));
        }
    }

    /**
     * Passes others.length > 1 as the third argument: true for two others, false for one or none,
     * as in the support tests.
     */
    private static Conversation create(Chat owner, String name, String... others) throws InterruptedException {
        List<User> users = new ArrayList<>();
        for (String other : others) {
            users.add(new User(other));
        }
        Reply<Conversation> created = new Reply<>();
        owner.client.createConversation(users, name, others.length > 1, created);
        return created.get();
    }

    /** Sends the text and returns the message as stored once the server has it. */
    private static Message send(Chat sender, Conversation conversation, String text) throws InterruptedException {
        // Only content is set; the remaining fields are filled in by the send. The stored last
        // message is read only after the listener heard success, by which point the tests expect
        // the server's id and sequence to be in place.
        Message message = new Message();
        message.content = text;
        Reply<Object> sent = new Reply<>();
        conversation.sendMessage(sender.client, message, sent);
        sent.get();
        return conversation.getLastMessage(context());
    }

    private static List<String> contents(List<Message> messages) {
        List<String> contents = new ArrayList<>();
        messages.forEach(message -> contents.add(message.content));
        return contents;
    }

    private static List<String> userIds(List<User> users) {
        List<String> ids = new ArrayList<>();
        // A set role is appended after a slash, as in "ben/member". Users with no role, such as
        // those returned by removeParticipants, show the bare id.
        users.forEach(user -> ids.add(user.getUserId() + (user.role == null ? "" : "/" + user.role)));
        return ids;
    }

    @Test
    public void conversationsAreCreatedLoadedNewestFirstAndFetched() throws Exception {
        Chat ann = new Chat("ann");
        Conversation first = create(ann, "first", "ben");
        // The creator is listed first as admin, the other participant as member.
        assertEquals(asList("ann/admin", "ben/member"), userIds(first.getParticipants()));
        Conversation second = create(ann, "second", "ben");
        // Sending to first after second was created makes first the newer conversation, which is
        // why it loads first below.
        send(ann, first, "hi");

        Reply<List<Conversation>> loaded = new Reply<>();
        new Chat("ben").client.loadConversations(loaded);
        List<Conversation> forBen = loaded.get();
        assertEquals(asList(first.id, second.id), asList(forBen.get(0).id, forBen.get(1).id));
        // The one message sent counts as unread for the receiver.
        assertEquals(1, forBen.get(0).getTotalUnread());

        Conversation stored = store().getConversation(second.id, "ann");
        stored.setName("renamed here");
        // An update time of Long.MAX_VALUE makes the stored copy newer than any copy the server
        // sends. Loading therefore keeps the stored copy, local name included, and it sorts first.
        stored.setUpdateAt(Long.MAX_VALUE);
        store().updateConversation(stored);
        ann.client.loadConversations(loaded);
        List<Conversation> forAnn = loaded.get();
        assertEquals(asList("renamed here", "first"), asList(forAnn.get(0).getName(), forAnn.get(1).getName()));

        Reply<Conversation> fetched = new Reply<>();
        // Fetching by id reads the server's copy, whose name is still "first".
        ann.client.getConversationFromServer(first.id, fetched);
        assertEquals("first", fetched.get().getName());
    }

    @Test
    public void aMessageIsStoredWithTheServersSequenceAndReachesTheOthers() throws Exception {
        Chat amy = new Chat("amy");
        Chat bob = new Chat("bob");
        Conversation conversation = create(amy, "pair", "bob");
        Message sent = send(amy, conversation, "hello");
        // The server gives the conversation's first message sequence 1, and its reply raises the
        // stored state from PENDING to SENT.
        assertEquals(1, sent.sequence);
        assertEquals(Message.State.SENT.getValue(), sent.state);

        // The receiver hears the message as an INSERT carrying the sender's server id, and the
        // store's last message for the receiver is that same row.
        Message received = bob.change(INSERT, Message.class);
        assertEquals(asList(sent.id, "amy", "hello"), asList(received.id, received.senderId, received.content));
        assertEquals(sent.id, store().getLastMessage(conversation.id, "bob").id);
    }

    @Test
    public void messagesLoadByRangeByIdsAndLocally() throws Exception {
        Chat cat = new Chat("cat");
        Conversation conversation = create(cat, "notes", "dov");
        List<Message> sent = new ArrayList<>();
        for (String text : asList("m1", "m2", "m3", "m4")) {
            sent.add(send(cat, conversation, text));
        }
        Reply<List<Message>> loaded = new Reply<>();
        // Newest first: asking for two of m1 to m4 gives m4, then m3.
        conversation.getLastMessages(cat.client, 2, loaded);
        assertEquals(asList("m4", "m3"), contents(loaded.get()));
        // With 1 and 2, this gives m2 (sequence 2) and m3 (sequence 3), in ascending order.
        conversation.getMessagesAfter(cat.client, 1, 2, loaded);
        assertEquals(asList("m2", "m3"), contents(loaded.get()));
        // By server ids: m1 and m3 come back in the order they were asked for.
        conversation.getMessages(cat.client, new String[]{sent.get(0).id, sent.get(2).id}, loaded);
        assertEquals(asList("m1", "m3"), contents(loaded.get()));
        // Reads only the store and returns the newest two oldest first, unlike getLastMessages
        // above.
        conversation.getLocalMessages(cat.client, 2, loaded);
        assertEquals(asList("m3", "m4"), contents(loaded.get()));
        assertEquals("m4", conversation.getLastMessage(context()).content);

        Reply<Object> done = new Reply<>();
        // subList(1, 2) holds only m2.
        conversation.deleteMessages(cat.client, sent.subList(1, 2), done);
        done.get();
        // With 4 and 5, the result has m3 then m1, because m2 is skipped now that it is deleted.
        conversation.getMessagesBefore(cat.client, 4, 5, loaded);
        assertEquals(asList("m3", "m1"), contents(loaded.get()));
        // With the first flag set, the deleted m2 comes back in its place with empty content and
        // deleted set. The effect of the second flag is not checked here.
        conversation.getMessagesBefore(cat.client, 4, 5, true, false, loaded);
        List<Message> withDeleted = loaded.get();
        assertEquals(asList("m3", "", "m1"), contents(withDeleted));
        assertTrue(withDeleted.get(1).deleted);
    }

    @Test
    public void participantsAreAddedAndRemovedAndLeavingMarksTheConversation() throws Exception {
        Chat eve = new Chat("eve");
        // Two others make this a group.
        Conversation conversation = create(eve, "team", "fin", "gil");
        Reply<List<User>> changed = new Reply<>();
        conversation.addParticipants(eve.client, asList(new User("hal")), changed);
        // The reply lists the added user with a member role, and the owner then hears the
        // conversation as an UPDATE with that user appended.
        assertEquals(asList("hal/member"), userIds(changed.get()));
        Conversation updated = eve.change(UPDATE, Conversation.class);
        assertEquals(asList("eve/admin", "fin/member", "gil/member", "hal/member"), userIds(updated.getParticipants()));

        // The owner removes itself along with another member. The reply lists both without roles,
        // the remaining participants are gil and hal, and the owner's stored copy is marked
        // STATE_LEFT.
        conversation.removeParticipants(eve.client, asList(new User("fin"), new User("eve")), changed);
        assertEquals(asList("fin", "eve"), userIds(changed.get()));
        updated = eve.change(UPDATE, Conversation.class);
        assertEquals(asList("gil/member", "hal/member"), userIds(updated.getParticipants()));
        assertEquals(Conversation.STATE_LEFT, store().getConversation(conversation.id, "eve").getState());
    }

    @Test
    public void aConversationIsRenamedItsRolesSetEndedAndDeleted() throws Exception {
        Chat ida = new Chat("ida");
        Conversation conversation = create(ida, "old", "jon");
        Reply<Object> done = new Reply<>();
        conversation.updateConversation(ida.client, "new", "https://images.test/new.png", done);
        done.get();
        // The rename reaches the owner as an UPDATE of the stored conversation.
        assertEquals("new", ida.change(UPDATE, Conversation.class).getName());

        conversation.setAsAdmin(ida.client, "jon", done);
        done.get();
        // Index 1 is the second participant, after the creator at index 0.
        assertEquals("jon/admin", userIds(store().getConversation(conversation.id, "ida").getParticipants()).get(1));
        conversation.setAsMember(ida.client, "jon", done);
        done.get();
        assertEquals("jon/member", userIds(store().getConversation(conversation.id, "ida").getParticipants()).get(1));
        conversation.endChat(ida.client, done);
        done.get();
        assertTrue(store().getConversation(conversation.id, "ida").isEnded());

        // Sending still succeeds after endChat. Deleting the first message leaves only the second
        // in the store.
        Message first = send(ida, conversation, "first");
        send(ida, conversation, "second");
        conversation.deleteMessages(ida.client, asList(first), done);
        done.get();
        assertEquals(asList("second"), contents(store().getMessages(conversation.id, "ida", 10)));
        // Deleting the conversation raises a DELETE change and removes the owner's stored row.
        conversation.delete(ida.client, done);
        done.get();
        assertEquals(conversation.id, ida.change(DELETE, Conversation.class).id);
        assertNull(store().getConversation(conversation.id, "ida"));
    }

    @Test
    public void revokedMessagesAreMarkedForEveryone() throws Exception {
        Chat kay = new Chat("kay");
        Chat lou = new Chat("lou");
        Conversation conversation = create(kay, "pair", "lou");
        Message message = send(kay, conversation, "oops");
        // Waiting for the other client's INSERT ensures it holds the message before the revoke, so
        // the UPDATE heard later is for that row.
        lou.change(INSERT, Message.class);

        Reply<JSONArray> revoked = new Reply<>();
        conversation.revokeMessages(kay.client, asList(message), revoked);
        // The revoke reply is the array of revoked server ids. The sender's stored copy is flagged
        // at once, and the other client hears an UPDATE with revoked set.
        assertEquals(message.id, revoked.get().getString(0));
        assertTrue(store().getMessage(conversation.id, "kay", message.id).revoked);
        Message heard = lou.change(UPDATE, Message.class);
        assertEquals(message.id, heard.id);
        assertTrue(heard.revoked);
    }

    @Test
    public void usersAreBlockedAndPushTokensRegistered() throws Exception {
        Chat mia = new Chat("mia");
        Reply<Object> done = new Reply<>();
        mia.client.blockUser("ned", done);
        done.get();
        // Blocking another user succeeds; blocking oneself is refused with code 400.
        mia.client.blockUser("mia", done);
        assertEquals("400: Fail to block", done.error());

        // The outcome of push registration is kept in LocalStorage under a key built from the
        // app's package name, as JSON with an info field.
        String key = "push_register_" + context().getPackageName();
        LocalStorage storage = LocalStorage.getInstance(context());
        for (String token : asList("token-1", "token-1")) { // the second is already registered (r 2)
            mia.client.registerPushToken(token, done);
            done.get();
            mia.client.getExecutor().submit(() -> { }).get(); // the reply's task records it after the listener
            assertEquals("registered", new JSONObject(storage.get(key)).getString("info"));
        }
        // An empty token is refused with the package-name message, and the stored record becomes
        // "fail" once the executor has caught up.
        mia.client.registerPushToken("", done);
        assertEquals("400: Fail to register push token. Package name is not configured.", done.error());
        mia.client.getExecutor().submit(() -> { }).get();
        assertEquals("fail", new JSONObject(storage.get(key)).getString("info"));
    }

    @Test
    public void supportChatsReachTheAgentAsRequestsThatAreAnsweredOrTimeOut() throws Exception {
        Chat customer = new Chat("ola");
        Chat agent = new Chat("pam");
        ChatService chats = fixture.server.chats;
        // Created with no others; the agent becomes a participant only by accepting the request
        // below.
        Conversation support = create(customer, "help");
        send(customer, support, "my order");

        // routeToAgent on the server replacement pushes a chat request. The agent's client stores
        // it and raises it as an INSERT carrying the conversation id, the customer id and the
        // conversation name.
        chats.routeToAgent(support.id, "pam");
        ChatRequest request = agent.change(INSERT, ChatRequest.class);
        assertEquals(asList(support.id, "ola", "help"), asList(request.conversationId, request.customerId, request.name));
        assertNotNull(store().getChatRequest(support.id, "pam"));
        Reply<Conversation> accepted = new Reply<>();
        // Accepting returns the conversation and removes the stored request.
        request.answer(agent.client, true, accepted);
        assertEquals(support.id, accepted.get().id);
        assertNull(store().getChatRequest(support.id, "pam"));
        Reply<List<Message>> last = new Reply<>();
        // The agent reads the messages through the request. Deleting them through it empties the
        // conversation on the customer's side too.
        request.getLastMessages(agent.client, 5, last);
        List<Message> messages = last.get();
        assertEquals(asList("my order"), contents(messages));
        Reply<Object> done = new Reply<>();
        request.deleteMessages(agent.client, messages, done);
        done.get();
        support.getLastMessages(customer.client, 5, last);
        assertEquals(0, last.get().size());

        Conversation declined = create(customer, "again");
        chats.routeToAgent(declined.id, "pam");
        // When the agent declines, it hears the request's DELETE and stays outside the
        // conversation, so its later fetch is refused with 403.
        agent.change(INSERT, ChatRequest.class).answer(agent.client, false, accepted);
        assertEquals(declined.id, agent.change(DELETE, ChatRequest.class).conversationId);
        agent.client.getConversationFromServer(declined.id, accepted);
        assertEquals("403: pam is not a participant of " + declined.id, accepted.error());

        Conversation unanswered = create(customer, "late");
        chats.routeToAgent(unanswered.id, "pam");
        agent.change(INSERT, ChatRequest.class);
        // A route that times out unanswered also deletes the stored request and raises a DELETE.
        chats.timeoutRoute(unanswered.id);
        assertEquals(unanswered.id, agent.change(DELETE, ChatRequest.class).conversationId);
        assertNull(store().getChatRequest(unanswered.id, "pam"));
    }

    @Test
    public void refusalsReachTheListenerWithTheServersCodeAndMessage() throws Exception {
        Chat quinn = new Chat("quinn");
        Chat rae = new Chat("rae");
        Reply<Conversation> fetched = new Reply<>();
        // An unknown conversation id is refused with 404, and the message carries the id.
        quinn.client.getConversationFromServer("conv-none", fetched);
        assertEquals("404: No conversation conv-none", fetched.error());

        Conversation conversation = create(quinn, "private", "sam");
        String refusal = "403: rae is not a participant of " + conversation.id;
        Reply<List<User>> removed = new Reply<>();
        // A client that is not a participant is refused with 403, both for removing others and for
        // sending; both listeners hear the same code and message.
        conversation.removeParticipants(rae.client, asList(new User("sam")), removed);
        assertEquals(refusal, removed.error());
        Reply<Object> sent = new Reply<>();
        conversation.sendMessage(rae.client, new Message(), sent);
        assertEquals(refusal, sent.error());
    }
}
