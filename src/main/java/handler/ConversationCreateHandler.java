package handler;

import com.milatro.MilatroClient;

import signaling.SignalingRequest;

public final class ConversationCreateHandler extends MessageHandler {
    @Override
    public void handle(MilatroClient client, SignalingRequest request) {
        // Parsing and callbacks run in ConversationCreateTask, which is handed to client.scheduler.
        client.scheduler.execute(new ConversationCreateTask(request, client));
    }
}
