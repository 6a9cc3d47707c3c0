package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class ChatTransferHandler extends MessageHandler {
    @Override
    public final void handle(MilatroClient capturedThis, SignalingRequest request) {
        // Parsing and listener callbacks happen in ChatTransferTask; handle only passes the
        // request and the client on.
        capturedThis.scheduler.execute(new ChatTransferTask(request, capturedThis));
    }
}
