package app.order;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

/**
 * Sorts conversations by update time, most recently updated first.
 */
public final class ConversationUpdateComparator implements Comparator<Conversation> {

    public ConversationUpdateComparator() {
    }

    @Override
    public int compare(Conversation o1, Conversation o2) {
        return o1.getUpdateAt() > o2.getUpdateAt() ? -1 : 1;
    }
}
