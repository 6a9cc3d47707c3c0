/*
 * Drives one video-room call from either side and sends every user action through execute onto the
 * client's scheduler. An outgoing call is built, then makeCall indexes it by request id until the
 * server's reply supplies the room. An incoming call is indexed by callId at construction, then
 * moves on through ringing, answer or reject. Media lives in room and the track fields; release
 * clears them once, and the track-add handlers check room before publishing.
 */
package com.milatro.call;

import app.connection.PacketSender;
import app.media.CallState;
import app.media.MilatroRequests;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;

import signaling.RequestType;
import signaling.SignalingRequest;

import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;

/**
 * A call held in a video room: the server makes the room and its token, and each side joins it,
 * publishes its own track and subscribes to the other's. Actions run on the client's scheduler.
 */
public class MilatroCall2 {

    public enum SignalingState {
        CALLING, RINGING, ANSWERED, BUSY, ENDED
    }

    public enum MediaState {
        CONNECTED, DISCONNECTED
    }

    public enum VideoQuality {
        QUALITY_288P, QUALITY_480P, QUALITY_720P, QUALITY_1080P
    }

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall2 call, SignalingState state, String reason, int sipCode, String sipReason);

        void onError(MilatroCall2 call, int code, String message);

        void onMediaStateChange(MilatroCall2 call, MediaState mediaState);

        void onLocalStream(MilatroCall2 call);

        void onRemoteStream(MilatroCall2 call);

        void onVideoTrackAdded(MilatroVideoTrack track);

        void onVideoTrackRemoved(MilatroVideoTrack track);

        void onTrackMediaStateChange(String userId, MilatroVideoTrack.MediaType mediaType, boolean enabled);

        void onCallInfo(MilatroCall2 call, JSONObject callInfo);

        void onHandledOnAnotherDevice(MilatroCall2 call, SignalingState state, String description);
    }

    public interface CallStatsListener {
        void onCallStats(MilatroCallStats callStats);
    }

    public static class MilatroCallStats {
        public int callPacketsLost;
        public int callPacketsReceived;
        public int videoPacketsLost;
        public int videoPacketsReceived;
        public int callBytesReceived;
        public int videoBytesReceived;
        public long timeStamp;
    }

    public MilatroClient client;
    public String callId;
    public String from;
    public String to;
    public String roomToken;
    public String fromAlias;
    public String toAlias;
    public String customDataFromServer;
    public boolean videoCall;
    public MilatroCallListener callListener;
    public MilatroRoom room;
    public MilatroVideoTrack localVideoTrack;
    public MilatroVideoTrack remoteVideoTrack;
    public MilatroVideoTrack addedVideoTrack;
    public VideoQuality videoQuality;
    public SignalingState signalingState;
    /**
     * The last SIP-style code: the server's call state, or 487 once the call ended here.
     */
    public int callStatus;
    public boolean answeredElsewhere;
    public boolean subscribeOnAnswer;
    public boolean released;
    public boolean isOutgoing;
    public boolean videoMuted;
    /**
     * Starts on the front camera; the two names below stay empty when initCameras finds no device
     * facing that way.
     */
    public boolean isFrontCamera = true;
    public String frontCameraName = "";
    public String backCameraName = "";

    /**
     * Outgoing call; it is indexed by callId once the server has made the room.
     */
    public MilatroCall2(MilatroClient client, String from, String to) {
        this.client = client;
        this.from = from;
        this.to = to;
        this.isOutgoing = true;
        // Runs after client is set because the enumerators read client.context; a null client
        // fails here with an exception rather than in execute.
        initCameras();
    }

    /**
     * Incoming call, registered in the client under callId right away.
     */
    public MilatroCall2(MilatroClient client, String callId, String from, String to) {
        this.client = client;
        this.callId = callId;
        this.from = from;
        this.to = to;
        initCameras();
        // Registered last, after camera setup, so an exception there leaves this call out of the
        // map.
        client.getCall2sByCallId().put(callId, this);
    }

    private void initCameras() {
        // Camera2 is used when the device supports it, otherwise Camera1; the loop keeps the first
        // front-facing and first back-facing name, e.g. devices front0, front1, back0 give front0
        // and back0.
        CameraEnumerator enumerator = Camera2Enumerator.isSupported(client.context) ? new Camera2Enumerator(client.context) : new Camera1Enumerator();
        for (String deviceName : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(deviceName) && frontCameraName.isEmpty()) {
                frontCameraName = deviceName;
            } else if (enumerator.isBackFacing(deviceName) && backCameraName.isEmpty()) {
                backCameraName = deviceName;
            }
        }
    }

    /**
     * Static and not queued: it writes the flag on the caller's thread, unlike the instance
     * actions.
     */
    public static void setFrontCamera(MilatroCall2 call, boolean isFrontCamera) {
        call.isFrontCamera = isFrontCamera;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public SignalingState getState() {
        return signalingState;
    }

    public void setCallListener(final MilatroCallListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Written inside a scheduled task, where the actions also read callListener, so it
                // changes on the scheduler's thread rather than the caller's.
                callListener = listener;
            }
        });
    }

    /**
     * The null check runs on the caller's thread, so a call without a client throws at once
     * instead of queuing a task.
     */
    private void execute(Runnable task) {
        if (client == null) {
            throw new MilatroException("MilatroClient is null");
        }
        client.scheduler.execute(task);
    }

    /**
     * Asks the server for the call's room. The reply (CallCreatedHandler) joins it; until then the
     * call is indexed by request id.
     */
    public void makeCall(final StatusListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, not when makeCall is called; on failure only
                // callListener, if set, hears code -1, and nothing is registered or sent.
                if (!client.isAlreadyConnected()) {
                    if (callListener != null) {
                        callListener.onError(MilatroCall2.this, -1, "MilatroClient has not been connected yet.");
                    }
                    return;
                }
                // Registering the StatusListener yields the request id; indexing the call under
                // that id lets the reply handler find it before any callId exists.
                int requestId = CallState.register(listener);
                client.call2sByIntId.put(requestId, MilatroCall2.this);
                SignalingRequest request = new SignalingRequest(RequestType.VIDEO_ROOM_MAKE_CALL);
                request.put("requestId", requestId);
                request.put("fromNumber", from);
                request.put("toNumber", to);
                request.put("video", videoCall);
                PacketSender sender = client.packetSender;
                if (sender != null) {
                    sender.enqueue(request);
                }
            }
        });
    }

    public void ringing(final StatusListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                // 180 is the SIP Ringing code, sent as the call's state under the invite's callId.
                MilatroRequests.sendVideoRoomCallState(client, CallState.register(listener), callId, 180);
            }
        });
    }

    /**
     * Accepts the invite and joins its room with a local track.
     */
    public void answer(final StatusListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                // 200 is the SIP OK code; callStatus and ANSWERED are set before startVideoCall,
                // so the call already reads as answered when it is handed over.
                MilatroRequests.sendVideoRoomCallState(client, CallState.register(listener), callId, 200);
                callStatus = 200;
                signalingState = SignalingState.ANSWERED;
                MilatroVideo.startVideoCall(client, MilatroCall2.this);
            }
        });
    }

    /**
     * This and the actions below pass the call and listener to their own task classes and only
     * queue them here.
     */
    public void reject(StatusListener listener) {
        execute(new RejectCallTask(this, listener));
    }

    public void hangup(StatusListener listener) {
        execute(new EndCallTask(this, listener));
    }

    public void switchCamera(StatusListener listener) {
        execute(new SwitchCameraTask(this, listener));
    }

    public void getStats(CallStatsListener listener) {
        execute(new CallStatsTask(this, listener));
    }

    public void sendCallInfo(final JSONObject info, final StatusListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                MilatroRequests.sendCallInfo(CallState.register(listener), client, info, callId);
            }
        });
    }

    /**
     * Republishes the local track at the given quality.
     */
    public void setVideoQuality(VideoQuality videoQuality) {
        // Set on the caller's thread before PublishTask is queued, so the new value is already in
        // place when the task is handed to the scheduler.
        this.videoQuality = videoQuality;
        execute(new PublishTask(this));
    }

    public void enableVideo(final boolean enabled) {
        execute(new Runnable() {
            @Override
            public void run() {
                // The flag is stored even when no local track exists yet; only an existing track
                // is muted here.
                videoMuted = !enabled;
                if (localVideoTrack != null) {
                    localVideoTrack.mute(videoMuted);
                }
            }
        });
    }

    /**
     * Publishes one more track, e.g. a second camera, into the call's room.
     */
    public void addVideoTrack(MilatroVideoTrack track, StatusListener listener) {
        execute(new VideoTrackAddTask(this, track, listener));
    }

    /**
     * Starts the screen capture and publishes its track into the call's room.
     */
    public void addScreenTrack(MilatroScreenCapture screenCapture, StatusListener listener) {
        execute(new ScreenTrackAddTask(this, screenCapture, listener));
    }

    /**
     * Frees the call's media and forgets the call. A second call does nothing.
     */
    public void release() {
        // Runs on the caller's thread, not through the scheduler.
        if (released) {
            return;
        }
        released = true;
        if (room != null) {
            MilatroVideo.release(room);
            // Clearing room makes the track-add handlers skip publishing for a released call.
            room = null;
        }
        // An outgoing call has no callId until the server has made its room, so only a registered
        // id is removed.
        if (callId != null) {
            client.call2sByCallId.remove(callId);
        }
    }
}
