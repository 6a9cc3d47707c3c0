/*
 * Compares conversations by update time with the two arguments swapped into Long.compare, so equal
 * times give zero.
 */
package app.order;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

public final class ConversationUpdateOrder implements Comparator<Conversation> {

    @Override
    public int compare(Conversation o1, Conversation o2) {
        // A larger update time sorts first.
        return Long.compare(o2.getUpdateAt(), o1.getUpdateAt());
    }
}
