package handler;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.LiveChatEventListener;
import signaling.SignalingRequest;

import org.json.JSONException;

/**
 * A chat request routed to this agent was not answered in time: it is dropped and the live-chat
 * listener is told.
 */
public final class ChatTimeoutHandler extends MessageHandler {
    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        request.parse();

        try {
            String convId = request.getString("convId");
            ChatRequest chatRequest = client.chatRequestsById.remove(convId);
            LiveChatEventListener liveChatEventListener = client.liveChatEventListener;
            if (chatRequest != null && liveChatEventListener != null) {
                liveChatEventListener.onTimeoutAnswerChat(chatRequest);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
