/*
 * Completes the pending DTMF request named by requestId. An r of 0 calls onSuccess, and any other
 * r calls onError with that code. The listener is then removed from CallState.listeners, so a
 * repeated reply finds nothing and does nothing.
 */
package handler;

import app.media.CallState;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import signaling.SignalingRequest;

import org.json.JSONException;

public final class SendDtmfTask
implements Runnable {
    public final SignalingRequest request;

    public SendDtmfTask(SignalingRequest signalingRequest) {
        this.request = signalingRequest;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            int requestId = this.request.getInt("requestId");
            int result = this.request.getInt("r");
            StatusListener statusListener = CallState.listeners.get(requestId);
            if (statusListener != null) {
                if (result == 0) {
                    statusListener.onSuccess();
                } else {
                    // A non-zero r becomes the MilatroError code unchanged; for example, r 3 gives
                    // code 3 with this fixed message.
                    statusListener.onError(new MilatroError(result, "Failed to send a DTMF"));
                }
                CallState.listeners.remove(requestId);
            }
        }
        catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }
}
