/*
 * Handler that accepts a request and deliberately does nothing with it.
 */
package handler;

import com.milatro.MilatroClient;

import signaling.SignalingRequest;

public final class NoOpHandler extends MessageHandler {
    @Override
    public void handle(MilatroClient client, SignalingRequest request) {
        // NO-OP
    }
}
