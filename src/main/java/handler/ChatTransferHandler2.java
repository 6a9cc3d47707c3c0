package handler;

import com.milatro.MilatroClient;

import signaling.SignalingRequest;

public final class ChatTransferHandler2 extends MessageHandler {

    @Override
    public void handle(MilatroClient client, SignalingRequest request) {
        // Work happens in ChatTransferTask, handed to client.l; nothing is read here.
        client.l.execute(new ChatTransferTask(request, client));
    }

}
