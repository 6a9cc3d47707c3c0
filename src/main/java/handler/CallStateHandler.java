/*
 * Schedules a CallErrorTask on the client scheduler, passing it the request and the client; no
 * parsing happens here.
 */
package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class CallStateHandler
extends MessageHandler {

    @Override
    public final void handle(MilatroClient milatroClient, SignalingRequest signalingRequest) {
        milatroClient.scheduler.execute(new CallErrorTask(signalingRequest, milatroClient));
    }
}
