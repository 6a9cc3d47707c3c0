/*
 * Turns a typing notice into a callback. The task on the client's scheduler builds a User from
 * userId and an optional displayName, then fetches the conversation for convId from the server.
 * onTyping is called only when that fetch succeeds with a conversation and a typing listener is
 * set. Nothing is stored locally.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.UserTypingEventListener;

import org.json.JSONException;

import app.media.MediaUtils;
import signaling.SignalingRequest;

public final class UserTypingResponse extends MessageHandler {
    @Override
    public final void handle(MilatroClient client, SignalingRequest request) {
        client.scheduler.execute(new UserTypingTask(request, client));
    }

    private static final class UserTypingTask implements Runnable {
        private final SignalingRequest request;
        private final MilatroClient client;

        UserTypingTask(SignalingRequest request, MilatroClient client) {
            this.request = request;
            this.client = client;
        }

        @Override
        public void run() {
            request.parse();
            try {
                String convId = request.getString("convId");
                String userId = request.getString("userId");
                String name = request.optString("displayName");
                final User user = new User(userId);
                // A blank display name leaves the User unnamed rather than giving it an empty
                // name.
                if (!MediaUtils.isBlank(name))
                    user.setName(name);
                // Each typing notice starts its own fetch. Only onSuccess is overridden, so a
                // failed fetch produces no callback.
                client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        // The listener is read when the fetch completes, not when the notice
                        // arrived.
                        UserTypingEventListener userTypingListener = client.userTypingListener;
                        if (conversation != null && userTypingListener != null) {
                            userTypingListener.onTyping(conversation, user);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
