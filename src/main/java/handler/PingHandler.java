/*
 * Answers a server ping by queueing a fresh PING request on the client's packet sender. It runs on
 * the calling thread and ignores the incoming request's content.
 */
package handler;

import app.connection.PacketSender;
import com.milatro.MilatroClient;
import signaling.RequestType;
import signaling.SignalingRequest;

public final class PingHandler extends MessageHandler {

    @Override
    public void handle(MilatroClient client, SignalingRequest signalingRequest) {
        SignalingRequest request = new SignalingRequest(RequestType.PING);
        PacketSender packetSender = client.packetSender;
        // Without a packet sender the ping is dropped.
        if (packetSender != null) {
            packetSender.enqueue(request);
        }
    }
}
