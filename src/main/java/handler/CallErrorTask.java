/*
 * Parses a signaling reply and acts on its r code. A code of 0 completes a waiting StatusListener
 * from CallState.listeners, and codes 1 and 2 raise an error on the client's call found by callId.
 * Other codes, unknown ids and a missing listener are dropped, and JSON errors are only printed.
 */
package handler;

import app.media.CallState;
import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.StatusListener;
import signaling.SignalingRequest;

import org.json.JSONException;

/**
 * r 0 completes the pending request under requestId. r 1 or 2 reports an error on the MilatroCall
 * matching callId.
 */
public final class CallErrorTask
implements Runnable {
    public final SignalingRequest request;
    public final MilatroClient client;

    public CallErrorTask(SignalingRequest signalingRequest, MilatroClient milatroClient) {
        this.request = signalingRequest;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            // Both r and callId are read before branching, so a reply without callId throws
            // JSONException even when r is 0 and only the listener is needed.
            int result = this.request.getInt("r");
            String callId = this.request.getString("callId");
            if (result == 0) {
                int requestId = this.request.getInt("requestId");
                StatusListener statusListener = CallState.listeners.get(requestId);
                if (statusListener != null) {
                    // The listener entry is not removed from CallState.listeners on this path.
                    statusListener.onSuccess();
                }
            } else if (result == 2 || result == 1) {
                MilatroCall milatroCall = this.client.callsByCallId.get(callId);
                if (milatroCall != null) {
                    String errorMessage = "";
                    if (result == 1) {
                        errorMessage = "This call does not exist on Milatro server.";
                    } else if (result == 2) {
                        errorMessage = "This call is answered from another device.";
                    }
                    if (milatroCall.callListener != null) {
                        // The code is negated before it reaches onError: r 1 gives -1 and r 2
                        // gives -2.
                        milatroCall.callListener.onError(milatroCall, -result, errorMessage);
                    }
                }
            }
        }
        catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }
}
