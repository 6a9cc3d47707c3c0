package handler;

import com.milatro.MilatroClient;

import signaling.SignalingRequest;

public final class ChatTransferHandler2 extends MessageHandler {

    @Override
    public void handle(MilatroClient client, SignalingRequest request) {
        // Work happens in ChatTransferRequestTask, on the scheduler; nothing is read here.
        client.scheduler.execute(new ChatTransferRequestTask(request, client));
    }

}
