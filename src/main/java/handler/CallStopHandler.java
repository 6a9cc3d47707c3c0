/*
 * Handles a call-stop request by queuing a CallStopTask on the client's scheduler; parsing happens
 * in that task.
 */
package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class CallStopHandler extends MessageHandler {
    @Override
    public final void handle(MilatroClient client, SignalingRequest request) {
        client.scheduler.execute(new CallStopTask(request));
    }
}
