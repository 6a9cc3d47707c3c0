/*
 * Handles a chat-transfer reply by scheduling a ChatTransferTask that holds both the request and
 * the client.
 */
package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class ChatTransferHandler extends MessageHandler {
    @Override
    public final void handle(MilatroClient client, SignalingRequest request) {
        client.scheduler.execute(new ChatTransferTask(request, client));
    }
}
