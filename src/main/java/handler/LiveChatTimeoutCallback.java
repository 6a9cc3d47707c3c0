/*
 * Fetch callback that reads client.liveChatEventListener only when the result arrives. If both
 * that listener and the conversation are non-null, it reports the conversation through
 * onTimeoutInQueue.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.LiveChatEventListener;

public final class LiveChatTimeoutCallback extends CallbackListener<Conversation> {

    /**
     * Held so the live-chat listener is read when the result arrives, not at construction.
     */
    private final MilatroClient client;


    public LiveChatTimeoutCallback(MilatroClient client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(Conversation conversation) {
        LiveChatEventListener liveChatEventListener;
        if (conversation != null && (liveChatEventListener = client.liveChatEventListener) != null) {
            liveChatEventListener.onTimeoutInQueue(conversation);
        }
    }
}
