/*
 * Handles the server notice that a MilatroCall2 ended. On the client scheduler it looks the call
 * up by callId, marks it ended with status 487 and state ENDED, tells its listener and then
 * releases it.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import signaling.SignalingRequest;
import org.json.JSONException;

/**
 * Server notice that a MilatroCall2 has ended.
 */
public final class CallEndedHandler2 extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SignalingRequest signalingRequest) {
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                signalingRequest.parse();
                try {
                    signalingRequest.getString("roomId");
                    String callId = signalingRequest.getString("callId");
                    MilatroCall2 call = client.call2sByCallId.get(callId);
                    // Notices for unknown callIds are ignored.
                    if (call == null) {
                        return;
                    }
                    call.callStatus = 487;
                    call.signalingState = MilatroCall2.SignalingState.ENDED;
                    MilatroCall2.MilatroCallListener callListener = call.callListener;
                    if (callListener != null) {
                        // The listener runs before release, with status and state already set to
                        // their ended values.
                        callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, "Ended", -1, "");
                    }
                    call.release();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
