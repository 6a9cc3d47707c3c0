/*
 * Reports that a user stopped typing. It builds a User from userId and the optional displayName,
 * fetches the conversation from the server, and on success passes both to the client's
 * userTypingListener. The listener is read when the fetch completes, not when the notice arrives.
 */
package handler;

import app.media.MediaUtils;
import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.UserTypingEventListener;
import signaling.SignalingRequest;

import org.json.JSONException;

public final class TypingEndTask
implements Runnable {
    public final SignalingRequest request;
    public final MilatroClient client;

    public TypingEndTask(SignalingRequest signalingRequest, MilatroClient milatroClient) {
        this.request = signalingRequest;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            String conversationId = this.request.getString("convId");
            String userId = this.request.getString("userId");
            String displayName = this.request.optString("displayName");
            User user = new User(userId);
            // optString gives an empty string when displayName is missing, so a blank or absent
            // name leaves the User unnamed.
            if (!MediaUtils.isBlank(displayName)) {
                user.setName(displayName);
            }
            this.client.getConversationFromServer(conversationId, new CallbackListener<Conversation>(){

                @Override
                public final void onSuccess(Conversation conversation) {
                    // A null conversation from the fetch drops the event without notifying anyone.
                    if (conversation != null) {
                        UserTypingEventListener userTypingEventListener = TypingEndTask.this.client.userTypingListener;
                        if (userTypingEventListener != null) {
                            userTypingEventListener.onEndTyping(conversation, user);
                        }
                    }
                }
            });
        }
        catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }
}
