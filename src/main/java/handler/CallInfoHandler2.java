package handler;

import com.milatro.MilatroClient;

import signaling.SignalingRequest;

public final class CallInfoHandler2 extends MessageHandler {

    @Override
    public void handle(MilatroClient client, SignalingRequest request) {
        // The lookup and the listener call run later in CallInfoEventTask via client.scheduler.
        client.scheduler.execute(new CallInfoEventTask(request, client));
    }

}
