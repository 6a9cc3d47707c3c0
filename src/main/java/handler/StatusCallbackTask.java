/*
 * Reports a plain success-or-failure reply to the StatusListener registered under its requestId.
 * Any non-zero r becomes an error carrying r and the reply's message. Replies with no registered
 * listener, or with malformed JSON, produce no callback.
 */
package handler;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.media.CallState;
import org.json.JSONException;
import signaling.SignalingRequest;

/**
 * Same flow as StatusResponseHandler2, but run through client.scheduler and with "Error" as the fallback
 * message.
 */
public final class StatusCallbackTask implements Runnable {
    private final SignalingRequest request;

    public StatusCallbackTask(SignalingRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            StatusListener listener = CallState.listeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // A reply without a "message" field yields an error text of "Error".
                    listener.onError(new MilatroError(r, request.getString("message", "Error")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
