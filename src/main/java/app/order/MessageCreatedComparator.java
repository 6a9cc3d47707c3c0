package app.order;

import com.milatro.messaging.Message;

import java.util.Comparator;

/**
 * Orders messages oldest first.
 */
public final class MessageCreatedComparator implements Comparator<Message> {

    @Override
    public int compare(Message message, Message message1) {
        long createdAt1 = message.getCreatedAt();
        // A created time of zero is replaced by localCreatedAt before the two are compared.
        if (createdAt1 == 0L) {
            createdAt1 = message.localCreatedAt;
        }

        long createdAt2 = message1.getCreatedAt();
        if (createdAt2 == 0L) {
            createdAt2 = message1.localCreatedAt;
        }

        return Long.compare(createdAt1, createdAt2);
    }
}
