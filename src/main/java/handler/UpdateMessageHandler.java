/*
 * Handles the server's answer to a message edit on the calling thread. On r 0 it reports success,
 * then takes the edited Message from client.messagesByRequestId, stamps updatedAt and saves it. It
 * sends an UPDATE change for the message and refetches its conversation, so UpdateMessageCallback
 * can refresh that conversation when the edit was its last message. A non-zero r reports a
 * MilatroError with the server's message.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;
import signaling.SignalingRequest;
import app.media.CallState;
import app.order.ConversationDatabase;

import org.json.JSONException;

public final class UpdateMessageHandler extends MessageHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            StatusListener currentStatusListener = CallState.listeners.get(requestId);
            if (r == 0) {
                if (currentStatusListener != null) {
                    currentStatusListener.onSuccess();
                }
                // The edited Message is looked up by requestId. If none is stored, success is
                // still reported, but nothing is saved or refreshed.
                Message updatedMsg = client.messagesByRequestId.get(requestId);
                if (updatedMsg != null) {
                    // The local clock sets updatedAt before the database write, so the saved row
                    // and the change carry the same value.
                    updatedMsg.updatedAt = System.currentTimeMillis();
                    ConversationDatabase database = ConversationDatabase.getInstance(client.context);
                    database.updateMessage(updatedMsg);
                    ChangeEventListener changeEventListener = client.changeEventListener;
                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, updatedMsg);
                    if (changeEventListener != null) {
                        changeEventListener.onChangeEvent(change);
                    }
                    // The conversation is refetched after the message change is sent, and the same
                    // listener is handed to the callback.
                    client.getConversationFromServer(updatedMsg.getConversationId(), new UpdateMessageCallback(updatedMsg, changeEventListener));
                }
            } else {
                if (currentStatusListener != null) {
                    // optString without a default is used for the error text, so a reply without a
                    // message gives whatever optString returns for a missing key.
                    currentStatusListener.onError(new MilatroError(r, request.optString("message")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
