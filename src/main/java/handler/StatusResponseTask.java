/*
 * Generic reply to a request tracked in CallState.listeners, run on the client scheduler. An r of
 * 0 calls onSuccess. Any other r calls onError with the server's message, or "Error" when the
 * reply has none.
 */
package handler;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import signaling.SignalingRequest;
import app.media.CallState;

import org.json.JSONException;

public final class StatusResponseTask implements Runnable {
    private final SignalingRequest request;

    public StatusResponseTask(SignalingRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        this.request.parse();

        try {
            int r = this.request.getInt("r");
            int requestId = this.request.getInt("requestId");
            // A requestId with no registered listener is read and then ignored.
            StatusListener currentStatusListener = CallState.listeners.get(requestId);
            if (r == 0) {
                if (currentStatusListener != null) {
                    currentStatusListener.onSuccess();
                }
            } else if (currentStatusListener != null) {
                currentStatusListener.onError(new MilatroError(r, this.request.optString("message", "Error")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
