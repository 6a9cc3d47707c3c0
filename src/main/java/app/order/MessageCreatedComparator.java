package app.order;

import com.milatro.messaging.Message;

import java.util.Comparator;

/**
 * Orders messages oldest first.
 */
public final class MessageCreatedComparator implements Comparator<Message> {

    @Override
    public int compare(Message first, Message second) {
        long createdAt1 = first.getCreatedAt();
        // A created time of zero is replaced by localCreatedAt before the two are compared.
        if (createdAt1 == 0L) {
            createdAt1 = first.localCreatedAt;
        }

        long createdAt2 = second.getCreatedAt();
        if (createdAt2 == 0L) {
            createdAt2 = second.localCreatedAt;
        }

        return Long.compare(createdAt1, createdAt2);
    }
}
