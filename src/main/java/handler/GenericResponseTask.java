/*
 * Reports the outcome of a request to the StatusListener registered in CallState under the
 * response's request id. A result code of 0 triggers onSuccess. Any other code goes to onError,
 * carrying that code and the server's message text.
 */
package handler;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.media.CallState;
import signaling.SignalingRequest;

import org.json.JSONException;

public final class GenericResponseTask implements Runnable {

    private final SignalingRequest request;

    GenericResponseTask(SignalingRequest request) {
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
                    // Uses the response's message field, with "Error" passed as the default when
                    // that field is not supplied.
                    String message = request.getString("message", "Error");
                    listener.onError(new MilatroError(rc, message));
                }
            }
        } catch (JSONException e) {
            // A malformed payload is only printed, and the listener is not called.
            e.printStackTrace();
        }
    }
}
