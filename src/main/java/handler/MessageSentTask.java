/*
 * Completes a message send once the server acknowledges it. The StatusListener registered for the
 * requestId in CallState.listeners is told first. On success, the current user's receipt sequences
 * are set and the locally stored message gets its server id, sequence, time and SENT state. The
 * change listener then receives the message update, and a fresh copy of the conversation is
 * requested from the server, which arrives later as another UPDATE through
 * ConversationUpdateCallback.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListener;

import app.media.CallState;
import app.order.ConversationDatabase;
import org.json.JSONException;
import signaling.SignalingRequest;

public final class MessageSentTask implements Runnable {
    private final SignalingRequest request;
    private final MilatroClient client;

    public MessageSentTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public void run() {
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            StatusListener listener = CallState.listeners.get(requestId);
            if (r == 0) {
                ConversationDatabase db = ConversationDatabase.getInstance(client.context);
                if (listener != null) {
                    // Success is reported before any database work, so the sender hears success
                    // even if the local message is not found below.
                    listener.onSuccess();
                }
                String convId = request.getString("convId");
                String localDbId =
                        request.getString("localDbId");
                String msgId = request.getString("msgId");
                int seq = request.getInt("seq");
                long created = 0L;
                // Falls back to 0 when the parsed JSON is missing. In that case the message's
                // created and updated times are both set to 0.
                if (request.json != null) {
                    created = request.json.getLong("created");
                }

                if (db.hasParticipant(convId, client.getUserId())) {
                    // The sender has both received and seen their own message, so both receipt
                    // sequences take the acknowledged seq.
                    db.updateParticipant(convId, client.getUserId(), seq, seq);
                } else {
                    db.addParticipant(convId, client.getUserId(), seq, seq, User.Role.MEMBER);
                }
                Message message =
                        db.getMessage(convId, localDbId, client.getUserId(), true);
                // An unknown local message ends the task here. No change event is sent and no
                // conversation refresh is requested.
                if (message == null)
                    return;
                message.conversationId = convId;
                message.localDbId = localDbId;
                message.id = msgId;
                message.setCreatedAt(created);
                message.updatedAt = created;
                message.sequence = seq;
                message.setState(Message.State.SENT);
                db.updateMessage(message);
                ChangeEventListener changeEventListener =
                        client.changeEventListener;
                if (changeEventListener != null) {
                    MilatroChange change =
                            new MilatroChange(MilatroChange.Type.UPDATE, message);
                    changeEventListener.onChangeEvent(change);
                }
                // Refreshes the conversation, whose last message and receipts changed, so the list
                // view can update once the server replies.
                client.getConversationFromServer(convId, new ConversationUpdateCallback(changeEventListener));
            } else {
                if (listener != null) {
                    // Only the code r is passed on; any message text in the reply is not used.
                    listener.onError(new MilatroError(r, "Failed to send a message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
