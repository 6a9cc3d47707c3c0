/*
 * Handles a call-ended signal. On the client's scheduler it parses the request, looks up the call
 * by its callId, marks it ENDED with status 487, tells the call's listener and releases the call.
 * A malformed request only prints the JSON error.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;

import signaling.SignalingRequest;

public class CallEndedHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SignalingRequest request) {
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String callId = request.getString("callId");
                    // A callId with no entry in client.callsByCallId is ignored.
                    MilatroCall call = client.callsByCallId.get(callId);
                    if (call != null) {
                        call.signalingState = MilatroCall.SignalingState.ENDED;
                        call.callStatus = 487;
                        MilatroCall.MilatroCallListener callListener = call.callListener;
                        if (callListener != null) {
                            // App-to-phone calls pass "Bye" as the last reason argument; every
                            // other call passes an empty string.
                            if (call.isAppToPhoneCall()) {
                                callListener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "Bye");
                            } else {
                                callListener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
                            }
                        }
                        // The listener is told before release(true) runs, and release runs whether
                        // or not a listener is set.
                        call.release(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
