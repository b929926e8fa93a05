/*
 * Keeps the chat cache in one SQLite database behind a per-application singleton. Conversation,
 * message and chat request rows are keyed by the logged-in account's clientId as well as their own
 * ids, so several accounts can share one file; users and participants are keyed only by user and
 * conversation id. Reads turn cursor rows into the SDK's model objects through text and number,
 * and writes go through ContentValues built by the values overloads. saveMessage keeps a stored
 * state, markMessageSent sets SENT, and updateLastSeq raises sent messages to DELIVERED or READ
 * without ever lowering them.
 */
package app.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The local chat store in SQLite. Conversations, messages and chat requests belong to the user
 * logged in when they were stored (clientId); users and participants are shared.
 */
public class ConversationStore extends SQLiteOpenHelper {
    /**
     * Cached store, replaced when a different application context asks for it.
     */
    private static ConversationStore instance;
    private final Context context;

    private ConversationStore(Context context) {
        // Database file name and schema version 1; onCreate runs only when the file does not exist
        // yet.
        super(context, "milatro_chat.db", null, 1);
        this.context = context;
    }

    /** One store per application. */
    public static synchronized ConversationStore getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Contexts are compared by identity, so a new Application instance gets a new helper
        // rather than one bound to the old context.
        if (instance == null || instance.context != application) {
            instance = new ConversationStore(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE (conv_id, client_id) allows one row per conversation for each account; a second
        // insert of the same pair fails.
        db.execSQL("CREATE TABLE conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT, conv_id TEXT, client_id TEXT,"
                + " local_id TEXT, name TEXT, creator TEXT, is_group INTEGER, is_distinct INTEGER, created INTEGER,"
                + " last_update INTEGER, last_time_new_msg INTEGER, last_msg TEXT, text TEXT, last_msg_type INTEGER,"
                + " last_msg_sender TEXT, last_msg_id TEXT, last_msg_state INTEGER, last_msg_seq_sent INTEGER,"
                + " last_msg_seq_received INTEGER, unread INTEGER, pinned_msg_id TEXT, channel_type INTEGER,"
                + " ended INTEGER, state INTEGER, member_count INTEGER, conversation_type INTEGER,"
                + " UNIQUE (conv_id, client_id))");
        db.execSQL("CREATE TABLE users (user_id TEXT PRIMARY KEY, name TEXT, avatar_url TEXT, role TEXT)");
        // Participants carry no client_id, so all accounts on the device share one member list per
        // conversation; the primary key allows each user once per conversation.
        db.execSQL("CREATE TABLE participants (conv_id TEXT, user_id TEXT, last_msg_seq_received INTEGER,"
                + " last_msg_seq_seen INTEGER, role TEXT, PRIMARY KEY (conv_id, user_id))");
        // messages has no unique key; saveMessage and markMessageSent find rows by msg_id or
        // local_id instead.
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT, local_id TEXT,"
                + " conv_id TEXT, client_id TEXT, sender TEXT, seq INTEGER, type INTEGER, content TEXT,"
                + " state INTEGER, created INTEGER, revoked INTEGER, deleted INTEGER)");
        db.execSQL("CREATE TABLE chat_requests (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, conv_id TEXT,"
                + " client_id TEXT, customer_id TEXT, name TEXT, state INTEGER, created_at INTEGER,"
                + " updated_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema.
    }

    // Conversations

    public Conversation getConversation(String convId, String clientId) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.query("conversations", null, "conv_id = ? AND client_id = ?",
                new String[]{convId, clientId}, null, null, null)) {
            // Returns null when this account has no row for the conversation.
            if (!cursor.moveToFirst()) {
                return null;
            }
            Conversation c = new Conversation();
            c.dbId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            c.id = text(cursor, "conv_id");
            c.clientId = text(cursor, "client_id");
            c.localId = text(cursor, "local_id");
            c.name = text(cursor, "name");
            c.creator = text(cursor, "creator");
            c.group = number(cursor, "is_group") != 0;
            c.distinct = number(cursor, "is_distinct") != 0;
            c.createAt = number(cursor, "created");
            c.updateAt = number(cursor, "last_update");
            c.lastTimeNewMsg = number(cursor, "last_time_new_msg");
            c.lastMsg = text(cursor, "last_msg");
            c.text = text(cursor, "text");
            c.lastMsgType = (int) number(cursor, "last_msg_type");
            c.lastMsgSender = text(cursor, "last_msg_sender");
            c.lastMsgId = text(cursor, "last_msg_id");
            c.lastMsgState = (int) number(cursor, "last_msg_state");
            c.lastMsgSeqSent = number(cursor, "last_msg_seq_sent");
            c.lastMsgSeqReceived = number(cursor, "last_msg_seq_received");
            c.totalUnread = (int) number(cursor, "unread");
            c.pinnedMsgId = text(cursor, "pinned_msg_id");
            c.channelType = (int) number(cursor, "channel_type");
            c.ended = number(cursor, "ended") != 0;
            c.state = (int) number(cursor, "state");
            c.memberCount = (int) number(cursor, "member_count");
            c.conversationType = (int) number(cursor, "conversation_type");
            // Participants are read on the same database handle and are shared across accounts, so
            // clientId plays no part in them.
            c.participants = participants(db, convId);
            return c;
        }
    }

    /** Returns the new row id. The participants are stored apart, by insertParticipant. */
    public long insertConversation(Conversation conversation) {
        // SQLiteDatabase.insert returns -1 instead of throwing when the row is refused, e.g. when
        // this account already stores the conversation; the new id is not written back into dbId.
        return getWritableDatabase().insert("conversations", null, values(conversation));
    }

    /** Writes the conversation over its row (dbId); a null localId keeps the stored one. */
    public void updateConversation(Conversation conversation) {
        ContentValues values = values(conversation);
        // Dropping the key from ContentValues leaves the column untouched instead of writing NULL
        // over it.
        if (conversation.localId == null) {
            values.remove("local_id");
        }
        // The row is matched by dbId alone, so conv_id and client_id are rewritten from the
        // object; a dbId of 0 matches nothing, since AUTOINCREMENT ids start at 1.
        getWritableDatabase().update("conversations", values, "_id = ?", new String[]{String.valueOf(conversation.dbId)});
    }

    public void updateConversationLocalId(String oldLocalId, String newLocalId) {
        ContentValues values = new ContentValues();
        values.put("local_id", newLocalId);
        // Matches local_id across all accounts; oldLocalId must not be null, because Android
        // rejects a null selection argument when binding it.
        getWritableDatabase().update("conversations", values, "local_id = ?", new String[]{oldLocalId});
    }

    /** Removes the conversation and its messages. */
    public void deleteConversation(String convId, String clientId) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {convId, clientId};
        db.delete("conversations", "conv_id = ? AND client_id = ?", args);
        // Participants and any chat request for the conversation stay in place.
        db.delete("messages", "conv_id = ? AND client_id = ?", args);
    }

    /**
     * dbId is left out so that insert lets SQLite assign _id, and participants are left out
     * because they live in their own table.
     */
    private static ContentValues values(Conversation c) {
        ContentValues v = new ContentValues();
        v.put("conv_id", c.id);
        v.put("client_id", c.clientId);
        v.put("local_id", c.localId);
        v.put("name", c.name);
        v.put("creator", c.creator);
        v.put("is_group", c.group ? 1 : 0);
        v.put("is_distinct", c.distinct ? 1 : 0);
        v.put("created", c.createAt);
        v.put("last_update", c.updateAt);
        v.put("last_time_new_msg", c.lastTimeNewMsg);
        v.put("last_msg", c.lastMsg);
        v.put("text", c.text);
        v.put("last_msg_type", c.lastMsgType);
        v.put("last_msg_sender", c.lastMsgSender);
        v.put("last_msg_id", c.lastMsgId);
        v.put("last_msg_state", c.lastMsgState);
        v.put("last_msg_seq_sent", c.lastMsgSeqSent);
        v.put("last_msg_seq_received", c.lastMsgSeqReceived);
        v.put("unread", c.totalUnread);
        v.put("pinned_msg_id", c.pinnedMsgId);
        v.put("channel_type", c.channelType);
        v.put("ended", c.ended ? 1 : 0);
        v.put("state", c.state);
        v.put("member_count", c.memberCount);
        v.put("conversation_type", c.conversationType);
        return v;
    }

    // Users and participants

    public User getUser(String userId) {
        // Returns null for an unknown user; the id comes from the argument, not from the row.
        try (Cursor cursor = getReadableDatabase().query("users", null, "user_id = ?", new String[]{userId},
                null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            User user = new User(userId);
            user.name = text(cursor, "name");
            user.avatarUrl = text(cursor, "avatar_url");
            user.role = text(cursor, "role");
            return user;
        }
    }

    public long insertUser(User user) {
        // values(user) omits user_id so that updateUser can reuse it; insert adds the key and
        // returns -1 when the user is already stored.
        ContentValues values = values(user);
        values.put("user_id", user.userId);
        return getWritableDatabase().insert("users", null, values);
    }

    public void updateUser(User user) {
        getWritableDatabase().update("users", values(user), "user_id = ?", new String[]{user.userId});
    }

    private static ContentValues values(User user) {
        ContentValues values = new ContentValues();
        values.put("name", user.name);
        values.put("avatar_url", user.avatarUrl);
        values.put("role", user.role);
        return values;
    }

    public boolean hasParticipant(String convId, String userId) {
        try (Cursor cursor = getReadableDatabase().query("participants", new String[]{"user_id"},
                "conv_id = ? AND user_id = ?", new String[]{convId, userId}, null, null, null)) {
            // Only the key column is fetched, because the answer is just whether a row exists.
            return cursor.moveToFirst();
        }
    }

    public void insertParticipant(String convId, String userId, long lastMsgSeqReceived, long lastMsgSeqSeen, String role) {
        ContentValues values = new ContentValues();
        values.put("conv_id", convId);
        values.put("user_id", userId);
        values.put("last_msg_seq_received", lastMsgSeqReceived);
        values.put("last_msg_seq_seen", lastMsgSeqSeen);
        values.put("role", role);
        // Fails without throwing when the pair already exists; updateParticipant changes an
        // existing row.
        getWritableDatabase().insert("participants", null, values);
    }

    /** Leaves the role as stored. */
    public void updateParticipant(String convId, String userId, long lastMsgSeqReceived, long lastMsgSeqSeen) {
        ContentValues values = new ContentValues();
        values.put("last_msg_seq_received", lastMsgSeqReceived);
        values.put("last_msg_seq_seen", lastMsgSeqSeen);
        getWritableDatabase().update("participants", values, "conv_id = ? AND user_id = ?", new String[]{convId, userId});
    }

    public void updateParticipantRole(String convId, String userId, String role) {
        ContentValues values = new ContentValues();
        values.put("role", role);
        getWritableDatabase().update("participants", values, "conv_id = ? AND user_id = ?", new String[]{convId, userId});
    }

    public void removeParticipants(String convId, String[] userIds) {
        SQLiteDatabase db = getWritableDatabase();
        // One delete per id: ids not in the conversation change nothing, and an empty array
        // deletes nothing.
        for (String userId : userIds) {
            db.delete("participants", "conv_id = ? AND user_id = ?", new String[]{convId, userId});
        }
    }

    /** The participants in the order they were stored, each with its role in this conversation. */
    private static List<User> participants(SQLiteDatabase db, String convId) {
        List<User> users = new ArrayList<>();
        // LEFT JOIN keeps participants that have no users row, with a null name and avatar; the
        // role comes from participants, not users, and rowid order is insertion order.
        try (Cursor cursor = db.rawQuery("SELECT p.user_id, u.name, u.avatar_url, p.role FROM participants p"
                + " LEFT JOIN users u ON u.user_id = p.user_id WHERE p.conv_id = ? ORDER BY p.rowid", new String[]{convId})) {
            while (cursor.moveToNext()) {
                User user = new User(cursor.getString(0));
                user.name = cursor.getString(1);
                user.avatarUrl = cursor.getString(2);
                user.role = cursor.getString(3);
                users.add(user);
            }
        }
        return users;
    }

    // Messages

    /**
     * Stores a message: one with a server id that is stored already is updated, its state kept;
     * any other is added.
     */
    public void saveMessage(Message message, String clientId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("msg_id", message.id);
        values.put("local_id", message.localId);
        values.put("conv_id", message.conversationId);
        values.put("client_id", clientId);
        values.put("sender", message.senderId);
        values.put("seq", message.sequence);
        values.put("type", message.type);
        values.put("content", message.content);
        values.put("created", message.createdAt);
        values.put("revoked", message.revoked ? 1 : 0);
        values.put("deleted", message.deleted ? 1 : 0);
        // The update is tried first for messages with a server id, and state is not yet in values,
        // so an existing row keeps its state. Example: a row already READ that is saved again with
        // state SENT stays READ.
        if (message.id != null && db.update("messages", values, "msg_id = ? AND client_id = ?",
                new String[]{message.id, clientId}) > 0) {
            return;
        }
        // Reached for a null id or an id not yet stored; each save of a message without a server
        // id adds a new row.
        values.put("state", message.state);
        db.insert("messages", null, values);
    }

    /** The server has the message sent under localId: it takes the server's id and sequence. */
    public void markMessageSent(String localId, String msgId, long seq, long created) {
        ContentValues values = new ContentValues();
        values.put("msg_id", msgId);
        values.put("seq", seq);
        values.put("created", created);
        values.put("state", Message.State.SENT.getValue());
        // Matches local_id in every conversation and account, and sets SENT whatever the stored
        // state was.
        getWritableDatabase().update("messages", values, "local_id = ?", new String[]{localId});
    }

    public Message getMessage(String convId, String clientId, String msgId) {
        // The query orders newest first, so the limit of 1 returns the highest-seq match if the id
        // occurs twice.
        List<Message> messages = messages("conv_id = ? AND client_id = ? AND msg_id = ?",
                new String[]{convId, clientId, msgId}, "1");
        return messages.isEmpty() ? null : messages.get(0);
    }

    public Message getLastMessage(String convId, String clientId) {
        List<Message> messages = getMessages(convId, clientId, 1);
        return messages.isEmpty() ? null : messages.get(0);
    }

    /** The newest count messages, oldest first. */
    public List<Message> getMessages(String convId, String clientId, int count) {
        // Fetches the newest count rows and reverses them: with seqs 1 to 5 and count 2, the query
        // yields 5, 4 and the caller gets 4, 5.
        List<Message> messages = messages("conv_id = ? AND client_id = ?", new String[]{convId, clientId},
                String.valueOf(count));
        Collections.reverse(messages);
        return messages;
    }

    private List<Message> messages(String selection, String[] args, String limit) {
        List<Message> messages = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("messages", null, selection, args, null, null,
                "seq DESC, _id DESC", limit)) {
            while (cursor.moveToNext()) {
                Message message = new Message();
                message.id = text(cursor, "msg_id");
                message.localId = text(cursor, "local_id");
                message.conversationId = text(cursor, "conv_id");
                message.senderId = text(cursor, "sender");
                message.sequence = number(cursor, "seq");
                message.type = (int) number(cursor, "type");
                message.content = text(cursor, "content");
                // state is stored as an INTEGER but held as a short in Message.
                message.state = (short) number(cursor, "state");
                message.createdAt = number(cursor, "created");
                message.revoked = number(cursor, "revoked") != 0;
                message.deleted = number(cursor, "deleted") != 0;
                messages.add(message);
            }
        }
        return messages;
    }

    public void updateMessageContent(String convId, String clientId, String msgId, String content) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        // Changes only the content; a msgId with no row updates nothing.
        getWritableDatabase().update("messages", values, "conv_id = ? AND client_id = ? AND msg_id = ?",
                new String[]{convId, clientId, msgId});
    }

    public void revokeMessages(String convId, String clientId, String[] msgIds) {
        ContentValues values = new ContentValues();
        values.put("revoked", 1);
        SQLiteDatabase db = getWritableDatabase();
        // Marks rather than deletes, so revoked messages still come back from the read methods,
        // with revoked set.
        for (String msgId : msgIds) {
            db.update("messages", values, "conv_id = ? AND client_id = ? AND msg_id = ?", new String[]{convId, clientId, msgId});
        }
    }

    public void deleteMessages(String convId, String clientId, String[] msgIds) {
        SQLiteDatabase db = getWritableDatabase();
        for (String msgId : msgIds) {
            db.delete("messages", "conv_id = ? AND client_id = ? AND msg_id = ?", new String[]{convId, clientId, msgId});
        }
    }

    /**
     * The other participants have received (kind 1) or seen (kind 2) the conversation up to seq:
     * clientId's own sent messages up to seq become DELIVERED or READ. flag is 0 at every caller.
     */
    public void updateLastSeq(int kind, long seq, String convId, String clientId, int flag) {
        // Any kind other than 1 is treated as seen.
        short state = (kind == 1 ? Message.State.DELIVERED : Message.State.READ).getValue();
        ContentValues values = new ContentValues();
        values.put("state", state);
        // Matches only clientId's own messages (sender equal to clientId), with seq up to the
        // given one and state from SENT up to, but not including, the target. States therefore
        // never move backward, and states below SENT are left alone. Example: kind 1 with seq 7
        // turns own SENT messages with seq 1 to 7 into DELIVERED and leaves READ ones as they are.
        // This relies on SENT, DELIVERED and READ having rising values.
        getWritableDatabase().update("messages", values,
                "conv_id = ? AND client_id = ? AND sender = ? AND seq <= ? AND state >= ? AND state < ?",
                new String[]{convId, clientId, clientId, String.valueOf(seq),
                        String.valueOf(Message.State.SENT.getValue()), String.valueOf(state)});
    }

    // Chat requests

    public void insertChatRequest(ChatRequest request, String clientId) {
        ContentValues values = new ContentValues();
        values.put("id", request.id);
        values.put("conv_id", request.conversationId);
        values.put("client_id", clientId);
        values.put("customer_id", request.customerId);
        values.put("name", request.name);
        values.put("state", request.state);
        values.put("created_at", request.createdAt);
        values.put("updated_at", request.updatedAt);
        // No duplicate check: a second request for the same conversation adds another row.
        getWritableDatabase().insert("chat_requests", null, values);
    }

    public ChatRequest getChatRequest(String convId, String clientId) {
        // If several rows match, only the first one the cursor returns is read; null when there is
        // none.
        try (Cursor cursor = getReadableDatabase().query("chat_requests", null, "conv_id = ? AND client_id = ?",
                new String[]{convId, clientId}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ChatRequest request = new ChatRequest();
            request.id = text(cursor, "id");
            // conversationId is taken from the argument, since the row was selected by it.
            request.conversationId = convId;
            request.customerId = text(cursor, "customer_id");
            request.name = text(cursor, "name");
            request.state = (int) number(cursor, "state");
            request.createdAt = number(cursor, "created_at");
            request.updatedAt = number(cursor, "updated_at");
            return request;
        }
    }

    public void removeChatRequest(String convId, String clientId) {
        // Removes every request row this account holds for the conversation.
        getWritableDatabase().delete("chat_requests", "conv_id = ? AND client_id = ?", new String[]{convId, clientId});
    }

    private static String text(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException for a column missing from the
        // query, so a mistyped name fails at once.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static long number(Cursor cursor, String column) {
        // A NULL column reads as 0 here, so absent counts, times and flags come back as 0 or
        // false.
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }
}
