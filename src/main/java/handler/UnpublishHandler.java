/*
 * Reports the result of an unpublish request to the StatusListener stored in CallState.listeners
 * under the reply's requestId. On client.scheduler, a zero result code calls onSuccess, and any
 * other code calls onError with that code. If no listener is stored, no one is told.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.media.CallState;
import signaling.SignalingRequest;

public class UnpublishHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SignalingRequest request) {
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    final StatusListener listener = CallState.listeners.get(requestId);
                    if (r == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            // The reply's own message is not read here, so the error text is
                            // always Error.
                            listener.onError(new MilatroError(r, "Error"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
