/*
 * Runs on a scheduler thread and turns a video-room call invite into a new MilatroCall2. The
 * request is parsed first and its callId is checked against call2sByCallId. The invite fields are
 * then copied onto the new call, which goes to the connection listener.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroConnectionListener;
import signaling.SignalingRequest;

import org.json.JSONException;

/**
 * Turns a video-room call invite into a MilatroCall2 and reports it through onIncomingCall2 of
 * the client's connectionListener.
 */
public final class VideoRoomCallInviteTask implements Runnable {
    /**
     * The request is parsed inside run, so its body only has to be set before the task executes.
     */
    public final SignalingRequest request;
    public final MilatroClient client;

    public VideoRoomCallInviteTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        // Parsing has to come before the first getString, because the getters read only the parsed
        // json.
        this.request.parse();
        try {
            String callId = this.request.getString("callId");
            // When call2sByCallId already holds callId, the invite is ignored and no second call object is
            // built.
            MilatroCall2 existingCall = this.client.call2sByCallId.get(callId);
            if (existingCall != null) {
                return;
            }
            // fromNumber, toNumber, video and roomToken are read without defaults; the aliases and
            // customDataFromYourServer default to "".
            String from = this.request.getString("fromNumber");
            String to = this.request.getString("toNumber");
            boolean isVideoCall = this.request.getBoolean("video");
            String fromAlias = this.request.getString("fromAlias", "");
            String toAlias = this.request.getString("toAlias", "");
            String customData = this.request.getString("customDataFromYourServer", "");
            // value unused
            this.request.getString("roomId");
            String roomToken = this.request.getString("roomToken");
            MilatroCall2 call = new MilatroCall2(this.client, callId, from, to);
            // The video flag is set before the listener sees the call, so the callback can already
            // tell whether it is a video call.
            call.setVideoCall(isVideoCall);
            call.fromAlias = fromAlias;
            call.toAlias = toAlias;
            call.roomToken = roomToken;
            call.customDataFromServer = customData;
            MilatroConnectionListener connectionListener = this.client.connectionListener;
            // Without a listener, the invite is not reported.
            if (connectionListener != null) {
                connectionListener.onIncomingCall2(call);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
