/*
 * Receives the conversation refetched after a message deletion and reports it to the change
 * listener as a single UPDATE change.
 */
package handler;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public final class DeleteMessagesCallback
extends CallbackListener<Conversation> {
    /**
     * May be null, and then the refetched conversation is dropped without an event.
     */
    public final ChangeEventListener listener;

    public DeleteMessagesCallback(ChangeEventListener changeEventListener) {
        this.listener = changeEventListener;
    }

    @Override
    public final void onSuccess(Conversation conversation) {
        MilatroChange milatroChange = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
        if (this.listener != null) {
            this.listener.onChangeEvent(milatroChange);
        }
    }
}
