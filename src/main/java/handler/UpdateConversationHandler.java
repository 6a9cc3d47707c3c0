/*
 * Schedules an UpdateConversationTask with the request and the client on the client scheduler,
 * where the reply is applied.
 */
package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class UpdateConversationHandler extends MessageHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        client.scheduler.execute(new UpdateConversationTask(request, client));
    }
}
