package handler;

import app.media.CallState;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import signaling.SignalingRequest;

import org.json.JSONException;

/**
 * Completes a video track subscription: records serverPcId on the track, then subscribes it.
 */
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
                MilatroRoom milatroRoom = this.client.roomsByName.get(roomId);
                // An unknown room returns without notifying the listener, even though r is 0.
                if (milatroRoom == null) {
                    return;
                }
                MilatroVideoTrack milatroVideoTrack = milatroRoom.tracks.get(serverTrackId);
                if (milatroVideoTrack != null) {
                    // The entry is re-keyed under the track's own serverId field, not the id
                    // from the reply.
                    milatroRoom.tracks.remove(serverTrackId);
                    milatroVideoTrack.serverPcId = serverPcId;
                    milatroRoom.tracks.put(milatroVideoTrack.serverId, milatroVideoTrack);
                    milatroVideoTrack.subscribe(this.client.context);
                }
                // Success is reported even when the track was not found in the room.
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else if (statusListener != null) {
                // The server's message is used when present, otherwise a fixed default.
                String errorMessage = this.request.optString("message", "Failed to subscribe the video track");
                MilatroError milatroError = new MilatroError(result, errorMessage);
                statusListener.onError(milatroError);
            }
        }
        catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }
}
