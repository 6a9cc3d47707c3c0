/*
 * Reports the server's result of a hold or unhold request to the StatusListener stored under
 * requestId in CallState.listeners, on the client's scheduler. r == 0 means success. Any other r
 * becomes a MilatroError carrying r and a fixed message.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.media.CallState;
import signaling.SignalingRequest;

public final class HoldCallResponse extends MessageHandler {
    @Override
    public final void handle(MilatroClient client, SignalingRequest request) {
        client.scheduler.execute(new HoldCallTask(request));
    }

    private static final class HoldCallTask implements Runnable {
        private final SignalingRequest request;

        HoldCallTask(SignalingRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            request.parse();
            try {
                int r = request.getInt("r");
                int requestId = request.getInt("requestId");

                // get leaves the listener in CallState.listeners after it has been notified.
                StatusListener listener = CallState.listeners.get(requestId);
                if (r == 0) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else if (listener != null) {
                    // The server's own message is not read here; the error text is fixed.
                    listener.onError(new MilatroError(r, "Failed to hold/unhold the call."));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
