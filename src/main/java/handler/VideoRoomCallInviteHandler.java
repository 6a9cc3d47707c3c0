package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class VideoRoomCallInviteHandler extends MessageHandler {
    @Override
    public final void handle(MilatroClient client, SignalingRequest request) {
        // Invite handling runs in VideoRoomCallInviteTask; handle does not parse the request.
        client.scheduler.execute(new VideoRoomCallInviteTask(request, client));
    }
}
