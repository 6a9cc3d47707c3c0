/*
 * Handles the server's reply to a live chat answer, where answer true means accepted and false
 * means rejected. A pending accept is tracked as a CallbackListener in
 * client.callbacksByRequestId, and a pending reject as a StatusListener in CallState.listeners,
 * both under requestId. On success, a local accept callback gets the conversation fetched from the
 * server, and a local reject listener is told onSuccess. When the relevant local listener is
 * absent, the live chat listener hears ACCEPTED or REJECTED for the stored ChatRequest, treating
 * it as handled on another device. On non-zero r, whichever listeners exist receive an error with
 * r and the server message.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.LiveChatEventListener;

import org.json.JSONException;

import app.media.CallState;
import signaling.SignalingRequest;

public final class LiveChatAnswerResponse extends MessageHandler {
    @Override
    public final void handle(MilatroClient client, SignalingRequest request) {
        client.scheduler.execute(new LiveChatAnswerTask(request, client));
    }

    private static final class LiveChatAnswerTask implements Runnable {
        private final SignalingRequest request;
        private final MilatroClient client;

        LiveChatAnswerTask(SignalingRequest request, MilatroClient client) {
            this.request = request;
            this.client = client;
        }

        @Override
        public void run() {
            request.parse();
            try {
                int requestId = request.getInt("requestId");
                int r = request.getInt("r");
                boolean answer = request.getBoolean("answer");

                // Both lookups use get, so the entries stay in their maps after this reply.
                CallbackListener<Conversation> acceptCallback = client.callbacksByRequestId.get(requestId);
                StatusListener rejectListener = CallState.listeners.get(requestId);
                if (r == 0) {
                    // convId is read only on success. If it is missing, a JSONException ends the
                    // task before any listener is told.
                    String convId = request.getString("convId");
                    if (answer) {
                        if (acceptCallback != null) {
                            // The caller hears back only when the fetch succeeds, because the
                            // adapter forwards onSuccess and nothing else.
                            client.getConversationFromServer(convId, new ConversationCallbackAdapter(acceptCallback));
                            return;
                        }

                        // Answered on another device
                        ChatRequest chatRequest = client.chatRequestsById.get(convId);
                        if (chatRequest == null) {
                            return;
                        }
                        LiveChatEventListener liveChatEventListener = client.liveChatEventListener;
                        if (liveChatEventListener == null) {
                            return;
                        }

                        liveChatEventListener.onHandleOnAnotherDevice(chatRequest, ChatRequest.State.ACCEPTED);
                    } else {
                        if (rejectListener != null) {
                            rejectListener.onSuccess();
                            return;
                        }

                        // Rejected on another device
                        ChatRequest chatRequest = client.chatRequestsById.get(convId);
                        if (chatRequest == null) {
                            return;
                        }
                        LiveChatEventListener liveChatEventListener = client.liveChatEventListener;
                        if (liveChatEventListener == null) {
                            return;
                        }

                        liveChatEventListener.onHandleOnAnotherDevice(chatRequest, ChatRequest.State.REJECTED);
                    }
                } else {
                    if (acceptCallback != null) {
                        // The message is empty when the server sends none.
                        acceptCallback.onError(new MilatroError(r, request.getString("message", "")));
                    }
                    if (rejectListener != null) {
                        rejectListener.onError(new MilatroError(r, request.getString("message", "")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Passes the fetched conversation through to the caller's CallbackListener. Only onSuccess
         * is overridden.
         */
        private static final class ConversationCallbackAdapter extends CallbackListener<Conversation> {
            /**
             * The caller's callback, which receives the fetched conversation as is.
             */
            private final CallbackListener<Conversation> listener;

            ConversationCallbackAdapter(CallbackListener<Conversation> listener) {
                this.listener = listener;
            }

            @Override
            public void onSuccess(Conversation conversation) {
                listener.onSuccess(conversation);
            }
        }
    }
}
