package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class VideoRoomCallInviteHandler extends MessageHandler {
    @Override // handler.MessageHandler
    public final void handle(MilatroClient capturedThis, SignalingRequest request) {
        // Invite handling runs in VideoRoomCallInviteTask; handle does not parse the request.
        capturedThis.scheduler.execute(new VideoRoomCallInviteTask(request, capturedThis));
    }
}
