/*
 * Hands each end-call notice to the client's scheduler as an EndCallTask, which does all parsing
 * and teardown.
 */
package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class EndCallHandler
extends MessageHandler {

    @Override
    public final void handle(MilatroClient milatroClient, SignalingRequest signalingRequest) {
        milatroClient.scheduler.execute(new EndCallTask(signalingRequest, milatroClient));
    }
}
