package handler;

import com.milatro.MilatroClient;

import signaling.SignalingRequest;

public final class MessageSentHandler extends MessageHandler {
    @Override
    public void handle(MilatroClient client, SignalingRequest request) {
        // Acknowledgement processing runs in MessageSentTask, handed to the client scheduler.
        client.scheduler.execute(new MessageSentTask(request, client));
    }
}
