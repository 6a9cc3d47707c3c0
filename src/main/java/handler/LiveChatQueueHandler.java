/*
 * Runs inline. It reads convId and asks the server for that conversation, passing a
 * LiveChatTimeoutCallback that reports it as timed out in queue.
 */
package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

import org.json.JSONException;

public final class LiveChatQueueHandler extends MessageHandler {
    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        request.parse();

        try {
            String convId = request.getString("convId");
            client.getConversationFromServer(convId, new LiveChatTimeoutCallback(client));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
