/*
 * Completes a video-track subscribe request. On r 0 it finds the room by roomId and the track by
 * serverTrackId, stores serverPcId on the track, re-keys it and subscribes it, then calls the
 * pending listener's onSuccess. On any other r the listener gets onError with the reply's message
 * or a default text. Listener entries are not removed from CallState.listeners here.
 */
package handler;

import app.media.CallState;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import signaling.SignalingRequest;

import org.json.JSONException;

public final class SubscribeVideoTrackTask
implements Runnable {
    public final SignalingRequest request;
    public final MilatroClient client;

    public SubscribeVideoTrackTask(SignalingRequest signalingRequest, MilatroClient milatroClient) {
        this.request = signalingRequest;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            int result = this.request.getInt("r");
            int requestId = this.request.getInt("requestId");
            StatusListener statusListener = CallState.listeners.get(requestId);
            if (result == 0) {
                String serverTrackId = this.request.getString("serverTrackId");
                String serverPcId = this.request.getString("serverPcId");
                String roomId = this.request.getString("roomId");
                MilatroRoom room = this.client.roomsByName.get(roomId);
                if (room == null) {
                    // An unknown roomId returns without calling the listener, so the request gets
                    // neither onSuccess nor onError.
                    return;
                }
                MilatroVideoTrack track = room.tracks.get(serverTrackId);
                if (track != null) {
                    // The entry is re-keyed under the track's own serverId field, not the id
                    // from the reply.
                    room.tracks.remove(serverTrackId);
                    track.serverPcId = serverPcId;
                    room.tracks.put(track.serverId, track);
                    // subscribe runs only for a track found under serverTrackId; a missing track
                    // still leads to onSuccess below.
                    track.subscribe(this.client.context);
                }
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else if (statusListener != null) {
                // optString falls back to the default text when the reply has no message field.
                statusListener.onError(new MilatroError(result, this.request.optString("message", "Failed to subscribe the video track")));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
