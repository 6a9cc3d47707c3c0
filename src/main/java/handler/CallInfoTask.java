/*
 * Reports the outcome of a call-info request to the StatusListener registered in CallState under
 * the response's request id. A result code of 0 triggers onSuccess. Any other code goes to
 * onError, carrying that same code.
 */
package handler;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.media.CallState;
import signaling.SignalingRequest;

import org.json.JSONException;

public final class CallInfoTask implements Runnable {

    private final SignalingRequest request;

    CallInfoTask(SignalingRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        // The request is parsed before any getter reads from it.
        request.parse();

        try {
            int rc = request.getInt("r");
            int requestId = request.getInt("requestId");
            StatusListener listener = CallState.listeners.get(requestId);
            if (rc == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // The server's result code is passed through unchanged; only the message text
                    // is fixed here.
                    listener.onError(new MilatroError(rc, "Failed to send call info."));
                }
            }
        } catch (JSONException e) {
            // A malformed payload is only printed, and the listener is not called.
            e.printStackTrace();
        }
    }
}
