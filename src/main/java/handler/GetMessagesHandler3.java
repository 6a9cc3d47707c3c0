package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class GetMessagesHandler3
extends MessageHandler {

    /**
     * Only enqueues a GetAttachmentsTask on the client's scheduler; all parsing and storage happen in
     * that task.
     */
    @Override
    public final void handle(MilatroClient milatroClient, SignalingRequest signalingRequest) {
        milatroClient.scheduler.execute(new GetAttachmentsTask(signalingRequest, milatroClient));
    }
}
