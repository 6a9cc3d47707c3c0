package handler;

import com.milatro.messaging.Message;

import java.util.Comparator;

/**
 * Orders messages by creation time, earliest first.
 */
public final class MessageCreatedAtComparator
implements Comparator {

    @Override
    public final int compare(Object object, Object object2) {
        Message message = (Message)object;
        Message message2 = (Message)object2;
        long firstCreatedAt = message.getCreatedAt();
        // When getCreatedAt() returns 0, the createdAt field is used instead; the same applies to
        // the second message.
        if (firstCreatedAt == 0L) {
            firstCreatedAt = message.createdAt;
        }
        long secondCreatedAt = message2.getCreatedAt();
        if (secondCreatedAt == 0L) {
            secondCreatedAt = message2.createdAt;
        }
        if (firstCreatedAt > secondCreatedAt) {
            return 1;
        }
        return -1;
    }
}
