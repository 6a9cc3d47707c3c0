/*
 * Schedules a ConversationStatusTask with the request and the client on the client scheduler,
 * where the receipt is processed.
 */
package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class ConversationStatusHandler extends MessageHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        client.scheduler.execute(new ConversationStatusTask(request, client));
    }
}
