/*
 * Queues a CallStateTask for the request on the client's scheduler, so this handler returns at
 * once and the parsing and call updates run there.
 */
package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class OtherDeviceMessageHandler extends MessageHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        // Parsing and call updates run later on the client's scheduler.
        client.scheduler.execute(new CallStateTask(request, client));
    }
}
