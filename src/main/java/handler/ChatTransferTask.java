/*
 * Completes a chat transfer on the scheduler thread. If r is 0, it notifies the listener stored in
 * CallState.listeners under requestId, removes the current user's local copy of conversation
 * convId, and announces a DELETE change. Any other r passes the server's message, or "Error" when
 * none is given, to onError.
 */
package handler;

import app.media.CallState;
import app.order.ConversationDatabase;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;
import signaling.SignalingRequest;

import org.json.JSONException;

public final class ChatTransferTask implements Runnable {
    public final SignalingRequest request;
    public final MilatroClient client;

    public ChatTransferTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            int ret = this.request.getInt("r");
            int requestId = this.request.getInt("requestId");
            StatusListener listener = CallState.listeners.get(requestId);
            if (ret == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                String convId = this.request.getString("convId");
                ConversationDatabase conversationDatabase = ConversationDatabase.getInstance(this.client.context);
                Conversation conversation = conversationDatabase.getConversation(convId, this.client.getUserId());
                // Nothing is deleted or announced when no stored row exists for this conversation
                // and user, although onSuccess has already run by then.
                if (conversation != null) {
                    conversationDatabase.deleteConversation(convId, this.client.getUserId());
                    // The change listener is read into a local once, so the null check and the
                    // call see the same value.
                    ChangeEventListener changeEventListener = this.client.changeEventListener;
                    if (changeEventListener != null) {
                        // The event carries the conversation as it was read before its row was
                        // deleted.
                        changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, conversation));
                    }
                }
            } else if (listener != null) {
                listener.onError(new MilatroError(ret, this.request.getString("message", "Error")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
