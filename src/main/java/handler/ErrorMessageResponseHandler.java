/*
 * Turns a server reply into one listener callback on the client's scheduler. The listener
 * registered under requestId gets onSuccess for r 0, and otherwise a MilatroError with code r and
 * the reply's "message".
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import signaling.SignalingRequest;

import org.json.JSONException;

import app.media.CallState;

public final class ErrorMessageResponseHandler extends MessageHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        client.scheduler.execute(new Runnable() {
            @Override
            public final void run() {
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
                        // Unlike ResponseHandler, no fallback text is passed, so the error carries
                        // whatever optString yields for an absent key.
                        String message = request.optString("message");
                        if (listener != null) {
                            listener.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    // A reply lacking r or requestId leaves the listener without any callback.
                    e.printStackTrace();
                }
            }
        });
    }
}
