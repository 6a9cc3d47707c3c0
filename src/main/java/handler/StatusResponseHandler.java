/*
 * Schedules a StatusResponseTask for the request on the client scheduler, where the result is
 * reported.
 */
package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class StatusResponseHandler extends MessageHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        client.scheduler.execute(new StatusResponseTask(request));
    }
}
