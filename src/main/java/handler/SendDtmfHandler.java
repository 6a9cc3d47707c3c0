/*
 * Hands each DTMF reply to the client's scheduler as a SendDtmfTask; the client itself is not
 * passed on.
 */
package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class SendDtmfHandler
extends MessageHandler {

    @Override
    public final void handle(MilatroClient milatroClient, SignalingRequest signalingRequest) {
        milatroClient.scheduler.execute(new SendDtmfTask(signalingRequest));
    }
}
