/*
 * Hands each reply to a video-track subscribe request to the client's scheduler as a
 * SubscribeVideoTrackTask.
 */
package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class SubscribeVideoTrackHandler
extends MessageHandler {

    @Override
    public final void handle(MilatroClient milatroClient, SignalingRequest signalingRequest) {
        milatroClient.scheduler.execute(new SubscribeVideoTrackTask(signalingRequest, milatroClient));
    }
}
