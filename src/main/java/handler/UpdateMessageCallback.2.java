package handler;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

/**
 * After the conversation is fetched again, raises a conversation UPDATE only when the edited
 * message is its last message.
 */
public final class UpdateMessageCallback
extends CallbackListener {
    public final Message message;
    public final ChangeEventListener listener;

    public UpdateMessageCallback(Message message, ChangeEventListener changeEventListener) {
        this.message = message;
        this.listener = changeEventListener;
    }

    @Override
    public final void onSuccess(Object object) {
        Conversation conversation = (Conversation)object;
        // The captured listener is used, not one read from the client at callback time.
        if (this.message.getId().equals(conversation.getLastMsgId())) {
            MilatroChange milatroChange = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
            if (this.listener != null) {
                this.listener.onChangeEvent(milatroChange);
            }
        }
    }
}
