/*
 * Orders conversations newest first by comparing update times in reverse; equal times compare as
 * equal.
 */
package app.order;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

public final class ConversationUpdateComparator implements Comparator<Conversation> {

    @Override
    public int compare(Conversation o1, Conversation o2) {
        return Long.compare(o2.getUpdateAt(), o1.getUpdateAt());
    }
}
