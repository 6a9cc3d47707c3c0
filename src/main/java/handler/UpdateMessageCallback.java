/*
 * Callback for the conversation refetched after a message edit. It sends an UPDATE change for the
 * conversation only when the edited message is that conversation's last message.
 */
package handler;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public final class UpdateMessageCallback extends CallbackListener<Conversation> {
    private final Message updatedMessage;
    private final ChangeEventListener changeListener;

    public UpdateMessageCallback(Message updatedMessage, ChangeEventListener changeListener) {
        this.updatedMessage = updatedMessage;
        this.changeListener = changeListener;
    }

    @Override
    public final void onSuccess(Conversation conversation) {
        // Only notify when the updated message is the conversation's last one
        if (this.updatedMessage.getId().equals(conversation.getLastMsgId())) {
            MilatroChange convChange = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
            if (this.changeListener != null) {
                this.changeListener.onChangeEvent(convChange);
            }
        }
    }
}
