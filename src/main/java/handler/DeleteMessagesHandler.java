/*
 * Handles a server notice that messages were deleted. For each id in msgIds it reports a DELETE
 * change carrying the stored message. It then removes all those ids from the local database and
 * refetches the conversation, so DeleteMessagesCallback can report its new state. This handler
 * runs on the calling thread, not the scheduler.
 */
package handler;

import app.order.ConversationDatabase;
import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;
import signaling.SignalingRequest;

import org.json.JSONArray;
import org.json.JSONException;

public final class DeleteMessagesHandler
extends MessageHandler {

    @Override
    public final void handle(MilatroClient milatroClient, SignalingRequest signalingRequest) {
        signalingRequest.parse();
        try {
            String conversationId = signalingRequest.getString("convId");
            JSONArray messageIdsJson = signalingRequest.optJSONArray("msgIds");
            // A missing or empty msgIds array ends the handler before anything is deleted or
            // fetched.
            if (messageIdsJson == null) return;
            if (messageIdsJson.length() <= 0) return;
            String[] messageIds = new String[messageIdsJson.length()];
            ChangeEventListener changeEventListener = milatroClient.changeEventListener;
            for (int i = 0; i < messageIdsJson.length(); ++i) {
                String messageId = messageIdsJson.getString(i);
                messageIds[i] = messageId;
                // Each message is read before deleteMessages runs, so the listener can still be
                // given it. Ids not stored locally get no DELETE event but are still passed to
                // deleteMessages.
                Message message = ConversationDatabase.getInstance(milatroClient.context).getMessage(conversationId, messageId, milatroClient.getUserId(), false);
                if (message == null) continue;
                MilatroChange milatroChange = new MilatroChange(MilatroChange.Type.DELETE, message);
                if (changeEventListener == null) continue;
                changeEventListener.onChangeEvent(milatroChange);
            }
            ConversationDatabase.getInstance(milatroClient.context).deleteMessages(conversationId, milatroClient.getUserId(), messageIds);
            milatroClient.getConversationFromServer(conversationId, new DeleteMessagesCallback(changeEventListener));
        }
        catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }
}
