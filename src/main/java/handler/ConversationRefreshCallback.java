/*
 * Callback for a conversation fetched from the server. On success it wraps the conversation in an
 * UPDATE MilatroChange and passes it to the ChangeEventListener given at construction, if that
 * listener is not null.
 */
package handler;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public final class ConversationRefreshCallback extends CallbackListener<Conversation> {
    /**
     * May be null. It is captured when the callback is created, so later changes to the client's
     * listener are not seen.
     */
    private final ChangeEventListener changeListener;


    public ConversationRefreshCallback(ChangeEventListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public final void onSuccess(Conversation conversation) {
        MilatroChange milatroChange = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
        if (changeListener != null) {
            changeListener.onChangeEvent(milatroChange);
        }
    }
}
