package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class VideoRoomCallInviteHandler extends MessageHandler {
    @Override // handler.MessageHandler
    public final void handle(MilatroClient capturedThis, SignalingRequest request) {
        // Invite handling runs in IncomingCallTask; handle does not parse the request.
        capturedThis.l.execute(new IncomingCallTask(request, capturedThis));
    }
}
