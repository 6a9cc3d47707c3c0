/*
 * Forwards a fetched Conversation to a change listener as an UPDATE event. A null listener turns
 * each success into a no-op. Only onSuccess is overridden; errors fall to CallbackListener's own
 * behavior.
 */
package handler;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public final class ConversationUpdateCallback extends CallbackListener<Conversation> {
    private final ChangeEventListener listener;

    public ConversationUpdateCallback(ChangeEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Conversation conversation) {
        if (listener != null) {
            MilatroChange change =
                    new MilatroChange(MilatroChange.Type.UPDATE, conversation);
            listener.onChangeEvent(change);
        }
    }
}
