/*
 * Applies the server's answer to a delete-messages request. On success (r == 0) it deletes the
 * listed messages of one conversation from the local database. If the newest stored message was
 * among them, it rebuilds that conversation's last-message preview and announces an UPDATE change.
 * Either way, the StatusListener registered under requestId in CallState.listeners is taken out of
 * the map and told onSuccess, or onError with the server's r and message. The work runs as a task
 * on the client's scheduler.
 */
package handler;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONArray;
import org.json.JSONException;

import app.media.CallState;
import app.order.ConversationDatabase;
import signaling.SignalingRequest;

public final class DeleteMessagesResponse extends MessageHandler {
    @Override
    public final void handle(MilatroClient client, SignalingRequest request) {
        client.scheduler.execute(new DeleteMessagesTask(request, client));
    }

    private static final class DeleteMessagesTask implements Runnable {
        private final SignalingRequest request;
        private final MilatroClient client;

        DeleteMessagesTask(SignalingRequest request, MilatroClient client) {
            this.request = request;
            this.client = client;
        }

        @Override
        public void run() {
            request.parse();
            try {
                int r = request.getInt("r");
                int requestId = request.getInt("requestId");
                // remove, not get: the listener is consumed by this reply, so a repeated reply for
                // the same requestId finds nothing to notify.
                StatusListener listener = CallState.listeners.remove(requestId);
                if (r == 0) {
                    ConversationDatabase dbHelper = ConversationDatabase.getInstance(client.context);
                    String convId = request.getString("convId");
                    // messageIds must be a JSON array of id strings. An empty array yields an
                    // empty id list.
                    JSONArray messageIdsJson = (JSONArray) request.get("messageIds");
                    String[] messageIds = new String[messageIdsJson.length()];
                    for (int i = 0; i < messageIdsJson.length(); i++) {
                        messageIds[i] = messageIdsJson.getString(i);
                    }

                    // Read before deleteMessages runs, as is newestCreatedAt below, so both values
                    // describe the conversation as it was before deletion.
                    long affectedLastMessageCreatedAt = dbHelper.getLatestCreatedAt(convId, client.getUserId(), messageIds);

                    // Newest server_created_at of the conversation for this user, still counting
                    // the messages about to be deleted.
                    String query = "SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1";
                    Cursor cursor = dbHelper.database.rawQuery(query, new String[]{convId, client.getUserId()});
                    // Stays 0 when the query returns no row.
                    long newestCreatedAt = 0L;
                    if (cursor != null && cursor.moveToFirst()) {
                        newestCreatedAt = cursor.getLong(0);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    dbHelper.deleteMessages(convId, client.getUserId(), messageIds);

                    // The conversation's last message was deleted, so refresh its preview
                    if (affectedLastMessageCreatedAt == newestCreatedAt) {
                        // Example: the newest stored message has time 500. If the deleted set's
                        // latest is also 500, the preview is rebuilt from the messages that
                        // remain. If the deleted set's latest is 300, this block is skipped.
                        Message message = dbHelper.getLastMessage(convId, client.getUserId());
                        Conversation updatedConv = dbHelper.getConversation(convId, client.getUserId());
                        if (updatedConv != null) {
                            if (message != null) {
                                updatedConv.lastMessageType = message.getType();
                                updatedConv.lastMessageText = message.getText();
                            } else {
                                // With no messages left, the preview becomes an empty
                                // NOTIFICATION.
                                updatedConv.lastMessageType = Message.Type.NOTIFICATION;
                                updatedConv.lastMessageText = "";
                            }
                            // Saved before the change event, so listeners that read the database
                            // see the new preview.
                            dbHelper.updateConversation(updatedConv);
                            ChangeEventListener changeEventListener = client.changeEventListener;
                            if (changeEventListener != null) {
                                changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, updatedConv));
                            }
                        }
                    }

                    // Success is reported even when the preview needed no refresh or the
                    // conversation is not stored.
                    if (listener != null) {
                        listener.onSuccess();
                    }

                } else {
                    if (listener != null) {
                        // The error carries the server's r and its message text.
                        listener.onError(new MilatroError(r, request.optString("message")));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
