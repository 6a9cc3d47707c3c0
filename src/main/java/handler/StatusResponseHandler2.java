/*
 * Reports a plain success-or-failure reply to the StatusListener registered under its requestId,
 * parsing and calling back on the caller's thread rather than a scheduler. r equal to 0 means
 * success. Any other value is passed to onError as the error code, with the reply's message, or an
 * empty string when it is absent.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.media.CallState;
import org.json.JSONException;
import signaling.SignalingRequest;

public final class StatusResponseHandler2 extends MessageHandler {

    @Override
    public void handle(MilatroClient client, SignalingRequest request) {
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
                    MilatroError error = new MilatroError(r, request.getString("message", ""));
                    listener.onError(error);
                }
            }
        } catch (JSONException e) {
            // Missing "r" or "requestId" ends handling here without notifying any listener.
            e.printStackTrace();
        }
    }

}
