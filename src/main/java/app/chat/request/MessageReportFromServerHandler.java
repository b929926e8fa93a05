/*
 * Handles a push reporting how far a participant has received and seen a conversation. Both
 * sequences are stored for that participant. When the participant is someone else, updateLastSeq
 * is called for this user once with the received sequence and once with the seen one. The stored
 * conversation then goes to the change listener as UPDATE.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.messaging.MilatroChange;

import org.json.JSONException;

import app.chat.db.ConversationStore;
import app.chat.protocol.CallRequest;

/**
 * A participant received or saw a conversation up to a sequence: its stored sequences follow, this
 * user's own messages become DELIVERED or READ as LoadConversationsTask rules, and the change
 * listener hears UPDATE of the conversation.
 */
public class MessageReportFromServerHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            String convId = r.getString("convId");
            String userId = r.getString("user");
            long lastReceivedSeq = r.response.getLong("lastMsgSeqReceived");
            long lastSeenSeq = r.response.getLong("lastMsgSeqSeen");
            ConversationStore conversationStore = ConversationStore.getInstance(milatroClient.getContext());
            conversationStore.updateParticipant(convId, userId, lastReceivedSeq, lastSeenSeq);
            // A report about this user only updates this user's participant entry.
            if (!userId.equals(milatroClient.getUserId())) {
                conversationStore.updateLastSeq(1, lastReceivedSeq, convId, milatroClient.getUserId(), 0);
                conversationStore.updateLastSeq(2, lastSeenSeq, convId, milatroClient.getUserId(), 0);
            }
            Replies.change(milatroClient, MilatroChange.Type.UPDATE, conversationStore.getConversation(convId, milatroClient.getUserId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
