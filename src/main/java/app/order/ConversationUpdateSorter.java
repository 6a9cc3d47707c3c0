package app.order;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

/**
 * Conversation sort comparator
 *
 */
public final class ConversationUpdateSorter implements Comparator<Conversation> {

    /**
     * A larger update time sorts earlier, so the newest conversation comes first; equal times
     * compare equal.
     */
    public int compare(Conversation o1, Conversation o2) {
        if (o1.getUpdateAt() > o2.getUpdateAt()) {
            return -1;
        } else {
            return o1.getUpdateAt() < o2.getUpdateAt() ? 1 : 0;
        }
    }

}
