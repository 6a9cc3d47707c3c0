/*
 * Handles the server's answer to a message delete request on the calling thread. On r 0 it reports
 * success, emits a DELETE change for each listed message still in the local database, and deletes
 * all listed ids locally. It then refetches the conversation so a ConversationRefreshCallback can
 * push the updated conversation. A non-zero r only reports a MilatroError with the server's
 * message.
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

import org.json.JSONArray;
import org.json.JSONException;

public final class MessageDeleteHandler extends MessageHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            // The listener is resolved before r is checked, so both outcomes report to the same
            // listener.
            StatusListener currentStatusListener = CallState.listeners.get(requestId);
            if (r == 0) {
                if (currentStatusListener != null) {
                    // Success is reported before the local delete, so the caller hears success
                    // even if a later step throws.
                    currentStatusListener.onSuccess();
                }
                String convId = request.getString("convId");
                JSONArray msgIdsJson = (JSONArray)request.get("msgIds");
                // A null or empty msgIds array skips the delete and the refetch, although success
                // was already reported.
                if (msgIdsJson != null && msgIdsJson.length() > 0) {
                    String[] msgIds = new String[msgIdsJson.length()];
                    ChangeEventListener changeEventListener = client.changeEventListener;

                    for (int i = 0; i < msgIdsJson.length(); i++) {
                        String msgId = msgIdsJson.getString(i);
                        msgIds[i] = msgId;
                        // Each message is read before deleteMessages runs so the change can carry
                        // its data. Ids not stored locally emit no change but are still passed to
                        // deleteMessages.
                        Message changedMsg = ConversationDatabase.getInstance(client.context).getMessage(convId, msgId, client.getUserId(), false);
                        if (changedMsg != null) {
                            MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, changedMsg);
                            if (changeEventListener != null) {
                                changeEventListener.onChangeEvent(change);
                            }
                        }
                    }
                    // All ids from msgIds are deleted in one call after the loop, whether or not
                    // they were found locally.
                    ConversationDatabase.getInstance(client.context).deleteMessages(convId, client.getUserId(), msgIds);
                    // The same listener captured above goes to the callback, so the refreshed
                    // conversation reaches the listener that got the DELETE changes.
                    client.getConversationFromServer(convId, new ConversationRefreshCallback(changeEventListener));
                }
            } else {
                if (currentStatusListener != null) {
                    // optString without a default is used for the error text, unlike
                    // StatusResponseTask, which falls back to "Error".
                    currentStatusListener.onError(new MilatroError(r, request.optString("message")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
