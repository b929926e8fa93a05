/*
 * Orders Conversation objects by getUpdateAt, newest first; LoadConversationsTask sorts its result
 * list with it.
 */
package app.chat.request;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

public class ConversationUpdateComparator implements Comparator {
    public ConversationUpdateComparator(LoadConversationsTask loadConversationsTask) {}

    // most recently updated first
    @Override
    public int compare(Object lhs, Object rhs) {
        Conversation left = (Conversation) lhs;
        Conversation right = (Conversation) rhs;
        if (left.getUpdateAt() == right.getUpdateAt()) {
            return 0;
        }
        // Example: updateAt 200 against 100 gives -1, so 200 sorts first. Equal values give 0, and
        // the stable Collections.sort then keeps their input order.
        return ((left.getUpdateAt() > right.getUpdateAt()) ? -1 : 1 );
    }
}
