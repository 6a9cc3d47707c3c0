/*
 * Handles the server's reply to a conversation delete on the client's scheduler. It reads the
 * result code r and the requestId. On r 0 it removes the conversation, this user's messages in it
 * and its participants from the local database, then publishes a DELETE change and reports
 * success. Any other r reaches the listener registered under requestId in CallState.listeners as
 * an error.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;
import signaling.SignalingRequest;

import org.json.JSONException;

import app.media.CallState;
import app.order.ConversationDatabase;

public final class ConversationDeleteHandler extends MessageHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        // The work runs on client.scheduler, so handle returns before the reply is even parsed.
        client.scheduler.execute(new Runnable() {
            @Override
            public final void run() {
                request.parse();

                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");

                    StatusListener listener = CallState.listeners.get(requestId);

                    if (r == 0) {
                        String convId = request.getString("convId");

                        ConversationDatabase conversationDatabase = ConversationDatabase.getInstance(client.context);
                        // The conversation is read before any delete, so the DELETE event can
                        // still carry the removed conversation.
                        Conversation conversation = conversationDatabase.getConversation(convId, client.getUserId());
                        conversationDatabase.deleteConversation(convId, client.getUserId());
                        conversationDatabase.database.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ?", new String[]{convId, client.getUserId()});
                        // Participants are removed for every user of the conversation. Messages
                        // above are filtered by user_id as well.
                        conversationDatabase.database.execSQL("DELETE FROM participants WHERE conversation_id = ?", new String[]{convId});

                        ChangeEventListener changeEventListener = client.changeEventListener;
                        if (changeEventListener != null) {
                            changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, conversation));
                        }

                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(new MilatroError(r, "Failed to delete the conversation"));
                        }
                    }
                } catch (JSONException e) {
                    // A missing or mistyped r, requestId or convId ends the run here, and no
                    // listener is told.
                    e.printStackTrace();
                }
            }
        });
    }
}
