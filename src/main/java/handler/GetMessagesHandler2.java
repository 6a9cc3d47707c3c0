/*
 * Passes a messages reply and the client to a new GetMessagesTask, which runs on the client's
 * scheduler.
 */
package handler;

import com.milatro.MilatroClient;

import signaling.SignalingRequest;

public final class GetMessagesHandler2 extends MessageHandler {

    @Override
    public final void handle(MilatroClient client, SignalingRequest request) {
        client.scheduler.execute(new GetMessagesTask(request, client));
    }
}
