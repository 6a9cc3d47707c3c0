/*
 * Reports the server's answer to a track unpublish request. On client.scheduler it parses the
 * reply and takes the StatusListener stored under its requestId in CallState.listeners. It calls
 * onSuccess for a zero result code, or onError with the code and the reply's message, falling back
 * to a default text. No track state is changed here.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.media.CallState;
import signaling.SignalingRequest;

public class UnpublishTrackHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SignalingRequest request) {
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    // A requestId with no listener leaves the reply without effect.
                    final StatusListener listener = CallState.listeners.get(requestId);
                    if (r == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(new MilatroError(r, request.optString("message", "Failed to unpublish the video track")));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
