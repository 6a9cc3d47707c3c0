/*
 * Reports the server's result of a send-message request to the StatusListener stored under
 * requestId in CallState.listeners, on the client's scheduler. r == 0 calls onSuccess. Any other r
 * calls onError with r and the server message.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.media.CallState;
import signaling.SignalingRequest;

public final class SendMessageResponse extends MessageHandler {
    @Override
    public final void handle(MilatroClient client, SignalingRequest request) {
        client.scheduler.execute(new SendMessageTask(request));
    }

    private static final class SendMessageTask implements Runnable {
        private final SignalingRequest request;

        SendMessageTask(SignalingRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            request.parse();
            try {
                int r = request.getInt("r");
                int requestId = request.getInt("requestId");
                // get keeps the listener in the map after it is notified.
                StatusListener listener = CallState.listeners.get(requestId);
                if (r == 0) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if (listener != null) {
                        // The fixed text is used when the reply carries no message.
                        listener.onError(new MilatroError(r, request.getString("message", "Failed to send message")));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }
}
