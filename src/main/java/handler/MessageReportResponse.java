/*
 * Completes a message report request. The StatusListener in CallState.listeners for requestId
 * learns the result. On success, if the reported message is tracked in client.messagesByRequestId,
 * status 2 is saved for it in the local database, and its conversation is fetched again and
 * announced as an UPDATE change. The work runs on the client's scheduler.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;

import app.media.CallState;
import app.order.ConversationDatabase;
import signaling.SignalingRequest;

public final class MessageReportResponse extends MessageHandler {
    @Override
    public final void handle(MilatroClient client, SignalingRequest request) {
        client.scheduler.execute(new MessageReportTask(request, client));
    }

    private static final class MessageReportTask implements Runnable {
        private final SignalingRequest request;
        private final MilatroClient client;

        MessageReportTask(SignalingRequest request, MilatroClient client) {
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
                // Without a registered listener nothing is done, not even the database update.
                if (listener != null) {
                    if (r == 0) {
                        // The listener hears success before the local status is saved and before
                        // the conversation fetch.
                        listener.onSuccess();
                        Message message = client.messagesByRequestId.get(requestId);
                        if (message != null) {
                            ConversationDatabase dbHelper = ConversationDatabase.getInstance(client.context);
                            // Writes status value 2 keyed by the message's sequence, its
                            // conversation, the current user and the message type's value.
                            dbHelper.saveMessageStatus(2, message.getSequence(), message.getConversationId(), client.getUserId(), message.getMsgType().getValue());
                            // The change event fires only if this fetch succeeds, since only
                            // onSuccess is overridden.
                            client.getConversationFromServer(message.getConversationId(), new CallbackListener<Conversation>() {
                                @Override
                                public void onSuccess(Conversation conversation) {
                                    ChangeEventListener changeEventListener = client.changeEventListener;
                                    if (changeEventListener != null) {
                                        changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                                    }
                                }
                            });
                            // Removed right after the fetch is started, so a second reply for this
                            // requestId skips the database step.
                            client.messagesByRequestId.remove(requestId);
                        }
                    } else {
                        // The error uses code -1 and a fixed text, not the server's r or message.
                        listener.onError(new MilatroError(-1, "Failed to send a message report."));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
