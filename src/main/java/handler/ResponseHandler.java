/*
 * Generic reply handling runs on client.scheduler. The reply is parsed there, r and requestId are
 * read, and the listener registered under requestId in CallState.listeners is called once with
 * either success or a MilatroError.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import signaling.SignalingRequest;

import org.json.JSONException;

import app.media.CallState;

/**
 * Generic reply handler. r 0 reports success, and any other r reaches the listener as the error
 * code with the server's "message" ("Error" when it has none).
 */
public final class ResponseHandler extends MessageHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        client.scheduler.execute(new Runnable() {
            @Override
            public final void run() {
                request.parse();

                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");

                    // A requestId with no registered listener is still parsed, but the reply then
                    // has no effect.
                    StatusListener listener = CallState.listeners.get(requestId);

                    if (r == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        // For example, a reply with r 5 and no "message" yields MilatroError(5,
                        // "Error").
                        String message = request.optString("message", "Error");
                        if (listener != null) {
                            listener.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    // A reply lacking r or requestId is only printed, and no listener learns of
                    // it.
                    e.printStackTrace();
                }
            }
        });
    }
}
