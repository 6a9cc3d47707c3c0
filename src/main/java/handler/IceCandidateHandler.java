/*
 * Schedules an IceCandidateTask with the request and the client on the client scheduler, where the
 * candidate is applied.
 */
package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class IceCandidateHandler extends MessageHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        client.scheduler.execute(new IceCandidateTask(request, client));
    }
}
