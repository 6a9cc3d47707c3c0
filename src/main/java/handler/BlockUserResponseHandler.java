/*
 * Completes a pending block request on the calling thread. It reads the result code r and
 * requestId, looks up the StatusListener registered under that id in CallState.listeners, and
 * calls onSuccess when r is 0. Any other r goes to onError as a MilatroError carrying r.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import signaling.SignalingRequest;
import app.media.CallState;

import org.json.JSONException;

public final class BlockUserResponseHandler extends MessageHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");

            // A requestId with no registered listener is read and then ignored, whatever r is.
            StatusListener currentStatusListener = CallState.listeners.get(requestId);
            if (r == 0) {
                if (currentStatusListener != null) {
                    currentStatusListener.onSuccess();
                }
            } else {
                if (currentStatusListener != null) {
                    currentStatusListener.onError(new MilatroError(r, "Fail to block"));
                }
            }
        } catch (JSONException e) {
            // A JSONException from reading r or requestId ends handling, and no listener is told
            // anything.
            e.printStackTrace();
        }
    }
}
