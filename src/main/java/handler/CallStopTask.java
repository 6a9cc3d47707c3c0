/*
 * Reports how a call stop ended to the StatusListener stored in CallState.listeners under the
 * request's requestId. An r of 0 means success, and any other r becomes an error carrying that
 * code.
 */
package handler;

import app.media.CallState;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import signaling.SignalingRequest;

import org.json.JSONException;

public final class CallStopTask implements Runnable {
    public final SignalingRequest request;

    public CallStopTask(SignalingRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        // The request is parsed on the scheduler thread, before any get call reads its fields.
        this.request.parse();
        try {
            int ret = this.request.getInt("r");
            int requestId = this.request.getInt("requestId");
            // A missing listener is not an error; the result is then simply dropped.
            StatusListener listener = CallState.listeners.get(requestId);
            if (ret == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else if (listener != null) {
                listener.onError(new MilatroError(ret, "Failed to end call"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
