package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;

import app.media.CallState;
import signaling.SignalingRequest;

public class PublishTrackHandler extends BaseHandler {

    @Override
    public void handle(final MilatroClient client, final SignalingRequest request) {
        // Parsing and the listener callbacks all run inside the Runnable passed to client.l.
        client.l.execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    final StatusListener listener = CallState.listeners.get(requestId);
                    // An r of 0 means success; any other value is passed to the listener as the
                    // error code.
                    if (r == 0) {
                        // The pending track is taken out of client.D by requestId, so a repeated
                        // reply finds null and only notifies the listener.
                        MilatroVideoTrack track = client.D.get(requestId);
                        client.D.remove(requestId);
                        String serverTrackId = request.getString("serverTrackId");
                        String roomId = request.getString("roomId");
                        String serverPcId = request.getString("serverPcId");
                        // The ids from the reply are set on the track before publish is called.
                        if (track != null) {
                            track.f = client.getUserId();
                            track.g = roomId;
                            track.a_3 = serverTrackId;
                            track.h = serverPcId;
                            track.publish(client.j);
                        }
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            // Falls back to a fixed text when the reply carries no message.
                            listener.onError(new MilatroError(r, request.optString("message", "Failed to publish the video track")));
                        }
                    }
                } catch (JSONException e) {
                    // A missing r, requestId or server id ends here, and no listener is called.
                    e.printStackTrace();
                }
            }
        });
    }
}
