/*
 * Completes publishing of a local video track once the server replies. The reply's requestId
 * selects both the status listener in CallState.listeners and the pending track in
 * client.videoTracksById. On a zero result code the track gets the publishing user, the room, the
 * server track id and serverPcId, and then publish is called before the listener's onSuccess. A
 * nonzero code goes to onError with the reply's message or a default text.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;

import app.media.CallState;
import signaling.SignalingRequest;

public class PublishTrackHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SignalingRequest request) {
        // Parsing and the listener callbacks all run inside the Runnable passed to client.scheduler.
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    final StatusListener listener = CallState.listeners.get(requestId);
                    if (r == 0) {
                        // The pending track is taken out of client.videoTracksById by requestId, so a repeated
                        // reply finds null and only notifies the listener.
                        MilatroVideoTrack track = client.videoTracksById.get(requestId);
                        client.videoTracksById.remove(requestId);
                        // The track is already out of the map when these ids are read, so if a
                        // read throws, the track is neither published nor left for a later reply.
                        String serverTrackId = request.getString("serverTrackId");
                        String roomId = request.getString("roomId");
                        String serverPcId = request.getString("serverPcId");
                        if (track != null) {
                            track.userPublish = client.getUserId();
                            track.roomId = roomId;
                            track.serverId = serverTrackId;
                            track.serverPcId = serverPcId;
                            // All four fields are set before publish is called with the client's
                            // context.
                            track.publish(client.context);
                        }
                        if (listener != null) {
                            // The listener hears of success even when no pending track was found.
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(new MilatroError(r, request.optString("message", "Failed to publish the video track")));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
