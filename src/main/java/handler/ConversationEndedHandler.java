/*
 * Hands each conversation-ended notice to the client's scheduler as a ConversationEndedTask, which
 * does all parsing and database work.
 */
package handler;

import com.milatro.MilatroClient;
import signaling.SignalingRequest;

public final class ConversationEndedHandler
extends MessageHandler {

    @Override
    public final void handle(MilatroClient milatroClient, SignalingRequest signalingRequest) {
        milatroClient.scheduler.execute(new ConversationEndedTask(signalingRequest, milatroClient));
    }
}
