/*
 * Adds a remote ICE candidate to one local track of a room. The data field is a JSON string whose
 * sdpMid, sdpMLineIndex and candidate are wrapped in an EndpointInfo. That EndpointInfo is passed
 * to the track named by localTrackId in the room found by roomId in roomsByName.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import signaling.SignalingRequest;
import pending.EndpointInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class IceCandidateTask implements Runnable {
    private final SignalingRequest request;
    private final MilatroClient client;

    public IceCandidateTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.request.parse();

        try {
            String localTrackId = this.request.getString("localTrackId");
            // data arrives as a string, so it needs its own JSONObject parse; malformed text
            // throws a JSONException, which is caught below.
            JSONObject candidate = new JSONObject(this.request.getString("data"));
            String roomId = this.request.getString("roomId");

            MilatroRoom room = this.client.roomsByName.get(roomId);
            // Candidates for rooms not in roomsByName, or for tracks the room no longer holds, are
            // dropped.
            if (room == null || !room.tracks.containsKey(localTrackId)) {
                return;
            }

            // A missing sdpMid, sdpMLineIndex or candidate throws here, and the track receives
            // nothing.
            room.tracks.get(localTrackId).addIceCandidate(new EndpointInfo(candidate.getString("sdpMid"), candidate.getInt("sdpMLineIndex"), candidate.getString("candidate")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
