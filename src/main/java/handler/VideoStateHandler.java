/*
 * Handles the reply to sending a video track's audio/video state. On r 0 it confirms success only
 * when the reply's roomId names a room still held in client.roomsByName. Other codes report an
 * error with the server's "msg" or a fixed fallback text.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import signaling.SignalingRequest;

import org.json.JSONException;

import app.media.CallState;

public final class VideoStateHandler extends MessageHandler {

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
                        String roomId = request.getString("roomId");
                        MilatroRoom milatroRoom = client.roomsByName.get(roomId);
                        // When the room is no longer known, the method returns without calling the
                        // listener, so that requestId gets neither onSuccess nor onError.
                        if (milatroRoom == null) {
                            return;
                        }

                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            // The text is read from "msg", not "message" as in the other reply
                            // handlers.
                            String message = request.optString("msg", "Failed to send audio/video state of video track");
                            listener.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    // A reply lacking r, requestId or, on success, roomId ends here without any
                    // callback.
                    e.printStackTrace();
                }
            }
        });
    }
}
