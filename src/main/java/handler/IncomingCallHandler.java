/*
 * Schedules an IncomingCallTask with the request and the client on the client scheduler, where the
 * call is built.
 */
package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class IncomingCallHandler extends MessageHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        client.scheduler.execute(new IncomingCallTask(request, client));
    }
}
