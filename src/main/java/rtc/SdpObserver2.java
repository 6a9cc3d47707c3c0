/*
 * Receives WebRTC's session description callbacks for one video track and moves the work onto the
 * client's scheduler. A created description is stored in localSdp and set as the local description
 * with this same observer. That observer's onSetSuccess then sends the type and sdp to the server
 * as a VIDEO_ENDPOINT_SDP signal, but only when isLocal is true.
 */
package rtc;

import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import signaling.RequestType;

/**
 * The track's twin of SetSdpObserver. As the local observer it sets the offer it created as the
 * local description and then sends it to the server; as the remote one it only sees the server's
 * answer applied. Work runs on the client's scheduler.
 */
public final class SdpObserver2 implements SdpObserver {
    public final MilatroVideoTrack track;
    public final boolean isLocal;

    public SdpObserver2(MilatroVideoTrack track, boolean isLocal) {
        this.track = track;
        this.isLocal = isLocal;
    }

    @Override
    public void onCreateSuccess(final SessionDescription sdp) {
        track.client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                // A track whose peerConnection has been cleared drops the created description.
                if (track.peerConnection != null) {
                    // localSdp is stored before setLocalDescription because onSetSuccess reads it
                    // to build the signal.
                    track.localSdp = sdp;
                    track.peerConnection.setLocalDescription(SdpObserver2.this, sdp);
                }
            }
        });
    }

    @Override
    public void onSetSuccess() {
        // For the remote observer, a successful set needs no reply.
        if (!isLocal) {
            return;
        }
        track.client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject();
                    // The enum name is lowercased, so OFFER is sent as "offer" and ANSWER as
                    // "answer".
                    data.put("type", track.localSdp.type.name().toLowerCase());
                    data.put("sdp", track.localSdp.description);
                    track.sendSignal(RequestType.VIDEO_ENDPOINT_SDP, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCreateFailure(String s) {
    }

    @Override
    public void onSetFailure(String s) {
    }
}
