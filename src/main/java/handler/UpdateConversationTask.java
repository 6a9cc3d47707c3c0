/*
 * Finishes a conversation update once the server replies. On r 0 it notifies the StatusListener,
 * then takes the Conversation stored in CallState.objects under the same requestId. It writes that
 * conversation to ConversationDatabase and sends an UPDATE change. Any other r reports a
 * MilatroError with r and a fixed text.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;
import signaling.SignalingRequest;
import app.media.CallState;
import app.order.ConversationDatabase;

import org.json.JSONException;

public final class UpdateConversationTask implements Runnable {
    private final SignalingRequest request;
    private final MilatroClient client;

    public UpdateConversationTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.request.parse();

        try {
            int r = this.request.getInt("r");
            int requestId = this.request.getInt("requestId");
            StatusListener currentStatusListener = CallState.listeners.get(requestId);
            if (r == 0) {
                if (currentStatusListener != null) {
                    // onSuccess runs before the database write, so the caller hears success before
                    // the local copy is updated.
                    currentStatusListener.onSuccess();
                }

                // The conversation comes from CallState.objects under the reply's requestId, not
                // from the reply itself; the cast expects a Conversation there.
                Conversation conversation = (Conversation)CallState.objects.get(requestId);
                ConversationDatabase database = ConversationDatabase.getInstance(this.client.context);
                database.updateConversation(conversation);
                ChangeEventListener changeEventListener = this.client.changeEventListener;
                if (changeEventListener != null) {
                    changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                }
            } else if (currentStatusListener != null) {
                currentStatusListener.onError(new MilatroError(r, "Failed to update the conversation."));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
