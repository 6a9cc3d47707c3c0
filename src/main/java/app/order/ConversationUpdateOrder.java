package app.order;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

public final class ConversationUpdateOrder implements Comparator<Conversation> {

    @Override
    public int compare(Conversation o2, Conversation o1) {
        // The first argument is named o2; a larger update time still sorts first.
        return Long.compare(o1.getUpdateAt(), o2.getUpdateAt());
    }
}
