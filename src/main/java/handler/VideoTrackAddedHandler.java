package handler;

import com.milatro.MilatroClient;

import signaling.SignalingRequest;

public final class VideoTrackAddedHandler extends MessageHandler {
    @Override
    public void handle(MilatroClient client, SignalingRequest request) {
        // Track creation runs in VideoTrackAddedTask, handed to client.scheduler.
        client.scheduler.execute(new VideoTrackAddedTask(request, client));
    }
}
