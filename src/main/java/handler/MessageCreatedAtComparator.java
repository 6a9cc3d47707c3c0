/*
 * Orders messages by server creation time and falls back to localCreatedAt when that is 0;
 * Long.compare avoids the overflow a subtraction could cause.
 */
package handler;

import com.milatro.messaging.Message;

import java.util.Comparator;

public final class MessageCreatedAtComparator implements Comparator<Message> {

    @Override
    public final int compare(Message m1, Message m2) {
        long t1 = m1.getCreatedAt();
        if (t1 == 0) t1 = m1.localCreatedAt;

        long t2 = m2.getCreatedAt();
        if (t2 == 0) t2 = m2.localCreatedAt;

        return Long.compare(t1, t2);
    }
}
