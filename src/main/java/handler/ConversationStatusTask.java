/*
 * Applies a delivery or read receipt for messages this user sent in a conversation. It reads the
 * message before saving the new status in ConversationDatabase for the receipt's lastMsgSeq. When
 * the sender belongs to the conversation, it then advances that participant's seq. Finally it
 * pushes an UPDATE change for the message if the receipt moves its state forward.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;
import signaling.SignalingRequest;
import app.order.ConversationDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationStatusTask implements Runnable {
    private final SignalingRequest request;
    private final MilatroClient client;

    public ConversationStatusTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.request.parse();

        try {
            String convId = this.request.getString("convId");
            int status = this.request.getInt("status");
            // A null json gives seq 0, so the lookup, the save and the participant update below
            // all target sequence 0.
            JSONObject data = this.request.json;
            long seq;
            if (data != null) {
                seq = data.getLong("lastMsgSeq");
            } else {
                seq = 0L;
            }
            ConversationDatabase database = ConversationDatabase.getInstance(this.client.context);
            // Read before saveMessageStatus, so the comparison below sees the message state from before
            // this receipt.
            Message msg = database.findMessage(convId, this.client.getUserId(), seq);
            // Saves the status for SEND messages of the current user in this conversation at
            // sequence seq.
            database.saveMessageStatus(status, seq, convId, this.client.getUserId(), Message.MsgType.SEND.getValue());
            String fromUserId = this.request.getString("from");
            // A sender not registered as a participant of convId gets no seq update, but the
            // message state can still change below.
            if (database.hasParticipant(convId, fromUserId)) {
                // status 1: delivered, status 2: read
                if (status == 1) {
                    // A delivery goes through updateParticipantSeq, while a read writes
                    // last_msg_seen_seq directly with SQL.
                    database.updateParticipantSeq(convId, fromUserId, seq);
                } else if (status == 2) {
                    String[] bindArgs = new String[]{String.valueOf(seq), convId, fromUserId};
                    database.database.execSQL("UPDATE participants SET last_msg_seen_seq = ? WHERE conversation_id = ? AND user_id =? ", bindArgs);
                }
            }

            if (msg != null) {
                Message.State state;
                switch (status) {
                    case 1:
                        state = Message.State.DELIVERED;
                        break;
                    case 2:
                        state = Message.State.READ;
                        break;
                    default:
                        // Any other status, for example 0 or 3, maps to INITIALIZE.
                        state = Message.State.INITIALIZE;
                }

                // Only move the message state forward
                if (state.getValue() > msg.getState().getValue()) {
                    ChangeEventListener changeEventListener = this.client.changeEventListener;
                    if (changeEventListener != null) {
                        // The state is set on the message object only when a listener exists, so
                        // with no listener the object keeps its old state.
                        msg.setState(state);
                        changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, msg));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
