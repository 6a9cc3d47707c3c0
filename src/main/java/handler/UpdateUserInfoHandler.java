/*
 * Completes a pending update-user-info request on the calling thread. An r of 0 calls the
 * listener's onSuccess, and any other r calls onError with r as the code. Unknown requestIds are
 * ignored, and the listener stays in CallState.listeners afterwards.
 */
package handler;

import app.media.CallState;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import signaling.SignalingRequest;

import org.json.JSONException;

public final class UpdateUserInfoHandler
extends MessageHandler {

    @Override
    public final void handle(MilatroClient milatroClient, SignalingRequest signalingRequest) {
        signalingRequest.parse();
        try {
            // Both r and requestId are required; a reply missing either throws before any listener
            // is looked up, so that listener is never completed.
            int result = signalingRequest.getInt("r");
            int requestId = signalingRequest.getInt("requestId");
            StatusListener statusListener = CallState.listeners.get(requestId);
            if (statusListener != null) {
                if (result == 0) {
                    statusListener.onSuccess();
                } else {
                    statusListener.onError(new MilatroError(result, "Failed to update user info."));
                }
            }
        }
        catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }
}
