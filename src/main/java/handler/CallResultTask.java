/*
 * Reports the outcome of a call request to the StatusListener stored under its requestId in
 * CallState.listeners. Result code r 0 means success. Codes 1 and 2 become MilatroErrors for a
 * call that does not exist and for a call answered on another device.
 */
package handler;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import signaling.SignalingRequest;
import app.media.CallState;

import org.json.JSONException;

public final class CallResultTask implements Runnable {
    private final SignalingRequest request;

    public CallResultTask(SignalingRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            int r = this.request.getInt("r");
            int requestId = this.request.getInt("requestId");
            // Without a listener for requestId, the result code is read but nothing is reported.
            StatusListener statusListener = CallState.listeners.get(requestId);
            if (statusListener != null) {
                if (r == 0) {
                    statusListener.onSuccess();
                } else if (r == 1) {
                    statusListener.onError(new MilatroError(r, "The call is not existence"));
                } else if (r == 2) {
                    // Codes other than 0, 1 and 2, for example 3, match no branch, and no listener
                    // method is called.
                    statusListener.onError(new MilatroError(r, "The call answered on another device"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
