/*
 * Applies a server answer to the peer connection of one local video track. run parses the request
 * and builds a WebRTC SessionDescription from the sdp text in data. It finds the room by roomId in
 * the client's roomsByName map, then finds the track by localTrackId in that room's tracks. The
 * answer is finally set as the remote description of that track's peer connection.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import rtc.SdpObserver2;
import signaling.SignalingRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public final class TrackAnswerTask implements Runnable {

    private final SignalingRequest request;
    private final MilatroClient client;

    TrackAnswerTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public void run() {
        // The request is parsed before any getter reads from it.
        request.parse();

        try {
            String trackId = request.getString("localTrackId");
            String roomId = request.getString("roomId");
            request.getString("serverPeerConnectionId");
            JSONObject jsonSdp = (JSONObject) request.get("data");
            jsonSdp.getString("type");
            // The description is always typed ANSWER; only the sdp text comes from the payload.
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER,
                    jsonSdp.getString("sdp"));
            // A room id that is not in roomsByName ends the task without error.
            MilatroRoom room = client.roomsByName.get(roomId);
            if (room == null) {
                return;
            }
            // The track is looked up by the local track id within that room; an unknown id ends
            // the task without error.
            MilatroVideoTrack track = room.tracks.get(trackId);
            if (track == null) {
                return;
            }
            // The answer is applied to this track's own peer connection, and the result is
            // reported through the SdpObserver2 built for the same track.
            track.peerConnection.setRemoteDescription(new SdpObserver2(track, false), sdp);
        } catch (JSONException e) {
            // A malformed payload is only printed, and no remote description is set.
            e.printStackTrace();
        }
    }
}
