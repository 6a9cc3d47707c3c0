/*
 * Wraps each room message in a RoomMessageTask and submits it, with the client, to the client's
 * scheduler.
 */
package handler;

import com.milatro.MilatroClient;

import signaling.SignalingRequest;

public final class RoomMessageHandler extends MessageHandler {

    @Override
    public void handle(MilatroClient milatroClient, SignalingRequest request) {
        milatroClient.scheduler.execute(new RoomMessageTask(request, milatroClient));
    }
}
