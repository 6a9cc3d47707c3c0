package handler;

import app.connection.PacketSender;
import com.milatro.MilatroClient;
import signaling.RequestType;
import signaling.SignalingRequest;

/**
 * Answers a server ping by queueing a PING request. This runs on the calling thread, not on the
 * scheduler.
 */
public final class PingHandler extends MessageHandler {

    @Override
    public void handle(MilatroClient client, SignalingRequest signalingRequest) {
        SignalingRequest request = new SignalingRequest(RequestType.PING);
        PacketSender signalingClient = client.signalingClient;
        // Without a signaling client the ping is dropped.
        if (signalingClient != null) {
            signalingClient.enqueue(request);
        }
    }
}
