/*
 * Passes a chat-requests reply and the client to a new GetChatRequestsTask, which runs on the
 * client's scheduler.
 */
package handler;

import com.milatro.MilatroClient;

import signaling.SignalingRequest;

public final class GetChatRequestsHandler extends MessageHandler {

    @Override
    public final void handle(MilatroClient client, SignalingRequest request) {
        client.scheduler.execute(new GetChatRequestsTask(request, client));
    }
}
