/*
 * Applies an edit to a stored message on the calling thread. The content field inside newContent
 * replaces the message's content in the database. An UPDATE change is then sent, and the
 * conversation is refetched for UpdateMessageCallback.
 */
package handler;

import app.order.ConversationDatabase;
import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;
import signaling.SignalingRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateMessageHandler2
extends MessageHandler {

    @Override
    public final void handle(MilatroClient milatroClient, SignalingRequest signalingRequest) {
        signalingRequest.parse();
        try {
            String conversationId = signalingRequest.getString("convId");
            String messageId = signalingRequest.getString("msgId");
            String newContent = signalingRequest.getString("newContent");
            // newContent is a JSON string parsed a second time; for example {"content":"hi"} sets
            // the content to hi. If it is invalid or lacks content, the JSONException skips every
            // update.
            String content = new JSONObject(newContent).getString("content");
            Message message = ConversationDatabase.getInstance(milatroClient.context).getMessage(conversationId, messageId, milatroClient.getUserId(), false);
            // A message not stored locally is ignored: nothing is saved, sent or fetched.
            if (message == null) return;
            message.content = content;
            ConversationDatabase.getInstance(milatroClient.context).updateMessage(message);
            ChangeEventListener changeEventListener = milatroClient.changeEventListener;
            if (changeEventListener != null) {
                changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
            }
            milatroClient.getConversationFromServer(conversationId, new UpdateMessageCallback(message, changeEventListener));
        }
        catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }
}
