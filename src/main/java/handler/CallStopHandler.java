package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class CallStopHandler extends MessageHandler {
    @Override // handler.MessageHandler
    public final void handle(MilatroClient capturedThis, SignalingRequest request) {
        // Result handling runs in CallStopTask; handle does not parse the request.
        capturedThis.scheduler.execute(new CallStopTask(request));
    }
}
