/*
 * Processes the server's reply to a conversation-end request on the client scheduler. The
 * StatusListener registered under requestId is told of success, or of a MilatroError built from r
 * and message. On success the conversation is marked ended in ConversationDatabase, and the live
 * chat listener is told which user ended it.
 */
package handler;

import app.media.CallState;
import app.media.MediaUtils;
import app.order.ConversationDatabase;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;
import signaling.SignalingRequest;
import org.json.JSONException;

public final class ConversationEndHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SignalingRequest signalingRequest) {
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                signalingRequest.parse();
                try {
                    int r = signalingRequest.getInt("r");
                    int requestId = signalingRequest.getInt("requestId");
                    StatusListener statusListener = CallState.listeners.get(requestId);
                    if (r == 0) {
                        // onSuccess is called before the conversation is read or updated in the
                        // database.
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        }
                        String convId = signalingRequest.getString("convId");
                        String endedBy = signalingRequest.getString("endedby");
                        ConversationDatabase db = ConversationDatabase.getInstance(client.context);
                        Conversation conversation = db.getConversation(convId, client.getUserId());
                        // A conversation that is not stored locally, or is already ended, is left
                        // alone and produces no callback, so a repeated end for the same
                        // conversation notifies only once.
                        if (conversation != null && !conversation.isEnded()) {
                            conversation.ended = true;
                            db.updateConversation(conversation);
                            User endedUser;
                            // A blank endedby is attributed to the local user; otherwise the user
                            // is looked up by the given id.
                            if (MediaUtils.isBlank(endedBy)) {
                                endedUser = db.getUser(client.getUserId());
                            } else {
                                endedUser = db.getUser(endedBy);
                            }
                            LiveChatEventListener liveChatEventListener = client.liveChatEventListener;
                            if (liveChatEventListener != null) {
                                liveChatEventListener.onConversationEnded(conversation, endedUser);
                            }
                        }
                    } else {
                        // On failure the database is not touched.
                        if (statusListener != null) {
                            String message = signalingRequest.getString("message", "");
                            statusListener.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
