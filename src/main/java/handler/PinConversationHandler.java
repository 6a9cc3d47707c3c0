/*
 * Applies a pin or unpin of a message in a conversation, inline on the calling thread. It loads
 * the conversation for the current user from ConversationDatabase, sets or clears pinnedMsgId,
 * writes it back and sends an UPDATE change. A conversation not in the local database is skipped,
 * and no change is sent.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;
import signaling.SignalingRequest;
import app.order.ConversationDatabase;

import org.json.JSONException;

public final class PinConversationHandler extends MessageHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        request.parse();
        try {
            String msgId = request.getString("msgId");
            String convId = request.getString("convId");
            boolean isPin = request.getBoolean("isPin");
            ConversationDatabase db = ConversationDatabase.getInstance(client.context);
            Conversation conversation = db.getConversation(convId, client.getUserId());
            if (conversation != null) {
                if (isPin) {
                    conversation.pinnedMsgId = msgId;
                } else {
                    // Unpinning stores an empty string, not null, in pinnedMsgId, whatever msgId
                    // was sent.
                    conversation.pinnedMsgId = "";
                }
                // The database is written before listeners hear of the change, so a reader
                // reacting to the event sees the new pin.
                db.updateConversation(conversation);
                ChangeEventListener changeEventListener = client.changeEventListener;
                if (changeEventListener != null) {
                    changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
