/*
 * Reports whether unsubscribing from a video track succeeded to the StatusListener held under
 * requestId in CallState.listeners. The task runs on the client's scheduler. A non-zero r becomes
 * a MilatroError with r and the server message.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.media.CallState;
import signaling.SignalingRequest;

public final class UnsubscribeVideoResponse extends MessageHandler {
    @Override
    public final void handle(MilatroClient client, SignalingRequest request) {
        client.scheduler.execute(new UnsubscribeVideoTask(request));
    }

    private static final class UnsubscribeVideoTask implements Runnable {
        private final SignalingRequest request;

        UnsubscribeVideoTask(SignalingRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            request.parse();
            try {
                int r = request.getInt("r");
                int requestId = request.getInt("requestId");

                // Without a listener for this requestId, the reply has no effect.
                StatusListener listener = CallState.listeners.get(requestId);
                if (r == 0) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if (listener != null) {
                        // The fixed text applies when the server sends no message.
                        listener.onError(new MilatroError(r, request.getString("message", "Failed to unsubscribe the video track")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
