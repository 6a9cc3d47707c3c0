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
            MilatroCall2 milatroCall2 = this.client.call2sByCallId.get(callId);
            if (milatroCall2 != null) {
                // A BUSY call keeps its state and gets no ENDED event, but it still leaves its
                // room and is cleaned up below.
                if (milatroCall2.getState() != MilatroCall2.SignalingState.BUSY) {
                    milatroCall2.signalingState = MilatroCall2.SignalingState.ENDED;
                    // The reason code is set before the listener fires, so the listener can
                    // already read it.
                    milatroCall2.callStatus = 487;
                    MilatroCall2.MilatroCallListener milatroCallListener = milatroCall2.callListener;
                    if (milatroCallListener != null) {
                        milatroCallListener.onSignalingStateChange(milatroCall2, MilatroCall2.SignalingState.ENDED, "Ended", -1, "");
                    }
                }
                MilatroRoom milatroRoom = milatroCall2.room;
                if (milatroRoom != null) {
                    // The room is left before release(). Its outcome is ignored through a no-op
                    // listener.
                    milatroRoom.leave(true, new EmptyStatusListener());
                }
                milatroCall2.release();
            }
        }
        catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }
}
