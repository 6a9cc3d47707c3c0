/*
 * Clears the pending request for a timed-out conversation, then starts a fetch whose callback
 * reports the timeout.
 */
package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

import org.json.JSONException;

/**
 * A chat request routed to this agent was not answered in time: it is dropped, and, as with the
 * queue timeout, the live-chat listener hears of it once the conversation is fetched.
 */
public final class ChatTimeoutHandler extends MessageHandler {
    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        request.parse();

        try {
            String convId = request.getString("convId");
            // Removed before the fetch starts, so the request is gone even if the fetch fails; an
            // unknown convId removes nothing.
            client.chatRequestsById.remove(convId);
            client.getConversationFromServer(convId, new LiveChatTimeoutCallback(client));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
