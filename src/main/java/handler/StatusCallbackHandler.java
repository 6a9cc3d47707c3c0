/*
 * Queues a StatusCallbackTask for the request on client.scheduler, keeping parsing off the
 * caller's thread.
 */
package handler;

import com.milatro.MilatroClient;

import signaling.SignalingRequest;

public final class StatusCallbackHandler extends MessageHandler {
    @Override
    public void handle(MilatroClient client, SignalingRequest request) {
        client.scheduler.execute(new StatusCallbackTask(request));
    }
}
