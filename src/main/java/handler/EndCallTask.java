/*
 * Marks the call ENDED and notifies its listener unless the call is BUSY. It then leaves the
 * call's room, if there is one, and releases the call. JSON errors are only printed.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroRoom;
import signaling.SignalingRequest;

import org.json.JSONException;

/**
 * Ends the MilatroCall2 named by callId when the server reports the call ended. An unknown callId
 * does nothing.
 */
public final class EndCallTask
implements Runnable {
    public final SignalingRequest request;
    public final MilatroClient client;

    public EndCallTask(SignalingRequest signalingRequest, MilatroClient milatroClient) {
        this.request = signalingRequest;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            String callId = this.request.getString("callId");
            MilatroCall2 call = this.client.call2sByCallId.get(callId);
            if (call != null) {
                // A BUSY call keeps its state and gets no ENDED callback, but its room is still
                // left and the call is still released below.
                if (call.getState() != MilatroCall2.SignalingState.BUSY) {
                    call.signalingState = MilatroCall2.SignalingState.ENDED;
                    call.callStatus = 487;
                    MilatroCall2.MilatroCallListener callListener = call.callListener;
                    if (callListener != null) {
                        // The listener runs after both fields are set, so during the callback the
                        // call already holds ENDED and status 487.
                        callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, "Ended", -1, "");
                    }
                }
                MilatroRoom room = call.room;
                if (room != null) {
                    // The room is left before release(). Its outcome is ignored through a no-op
                    // listener.
                    room.leave(true, new EmptyStatusListener());
                }
                // release() runs for every call that is found, BUSY or not, after the room leave
                // has been started.
                call.release();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
