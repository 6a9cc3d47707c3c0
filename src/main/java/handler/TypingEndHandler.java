/*
 * Hands each typing-ended notice to the client's scheduler as a TypingEndTask, which parses it and
 * notifies the listener.
 */
package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class TypingEndHandler
extends MessageHandler {

    @Override
    public final void handle(MilatroClient milatroClient, SignalingRequest signalingRequest) {
        milatroClient.scheduler.execute(new TypingEndTask(signalingRequest, milatroClient));
    }
}
