/*
 * Wraps one WebRTC peer connection per room track, in one of two modes. A published track adds its
 * local stream and offers without asking to receive; a subscribed track adds nothing and offers to
 * receive what its flags ask for. Offers and ICE candidates go to the server through sendSignal,
 * which tags each with the room and the ids the server matches the track by. Peer connection
 * events move onto client.scheduler before touching fields or the listener. A screen track is
 * built in order: createSource, initialize, enable, createTrack, then startScreenCapture; release
 * frees what was created.
 */
package com.milatro.video;

import android.content.Context;

import app.connection.PacketSender;
import app.media.CallState;
import app.media.MilatroRequests;

import callbacks.IdPrefixBuilder;

import com.milatro.MilatroClient;
import com.milatro.call.CallMediaManager;
import com.milatro.listener.StatusListener;

import pending.CameraSwitchAdapter;
import pending.ConstraintFactory;
import pending.EndpointInfo;
import pending.NamedEndpoint;

import rtc.SdpObserver2;

import signaling.RequestType;
import signaling.SignalingRequest;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * One track of a video room: a local track that is published, or a remote one that is subscribed.
 * Each has its own peer connection with the media server, which always answers the track's offer.
 */
public class MilatroVideoTrack {
    public MilatroClient client;
    /**
     * The id sendSignal sends as localTrackId for a published track.
     */
    public String localPcId;
    /**
     * Sent as localTrackId once subscribed; setMediaEnabled tells the server nothing until this is
     * set.
     */
    public String serverId;
    /**
     * Sent with every signal so the server can match it to its own peer connection.
     */
    public String serverPcId;
    public String roomId;
    public String userPublish;
    public boolean audio;
    public boolean video;
    public boolean screen;
    /**
     * For a subscribed track these two also decide what the offer asks to receive.
     */
    public boolean audioEnabled;
    public boolean videoEnabled;
    public boolean screenCapture;
    public boolean player;
    public boolean local;
    /**
     * Set by subscribe; it switches the key sendSignal sends.
     */
    public boolean subscribed;
    public TrackType trackType = TrackType.CAMERA;
    public PeerConnection peerConnection;
    /**
     * Kept only as the instance; the factory itself is read from the holder's static field.
     */
    public PeerFactoryHolder factoryHolder;
    public MediaStream localStream;
    public MediaStream remoteStream;
    public AudioTrack audioTrack;
    public AudioSource audioSource;
    public VideoTrack videoTrack;
    public VideoSource videoSource;
    public VideoCapturer capturer;
    /**
     * Freed by release when set; screen capture uses the shared PeerFactoryHolder.surfaceHelper
     * instead, which release leaves alone.
     */
    public SurfaceTextureHelper surfaceHelper;
    public SessionDescription localSdp;
    public Listener listener;

    public String getId() {
        return serverId;
    }

    public String getUserId() {
        return userPublish;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * The three flags below are a local track's options, and what the server says a remote
     * track carries.
     */
    public boolean isScreenCapture() {
        // Example: a remote track with screen true reports true even though its screenCapture
        // stays false.
        return local ? screenCapture : screen;
    }

    public boolean audioEnabled() {
        return local ? audioEnabled : audio;
    }

    public boolean videoEnabled() {
        return local ? videoEnabled : video;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Sends the local stream: a peer connection holding it, whose offer and candidates go to the
     * server. Called once the publish request succeeded and the server ids are set.
     */
    public void publish(Context context) {
        // The holder is obtained first, because createPeerConnection reads its static factory.
        factoryHolder = PeerFactoryHolder.getInstance(context);
        peerConnection = PeerFactoryHolder.peerConnectionFactory.createPeerConnection(rtcConfiguration(), new TrackObserver());
        // The whole local stream is added before offering, so the offer describes its tracks.
        peerConnection.addStream(localStream);
        // Both receive flags false: a publisher only sends.
        offer(false, false);
    }

    /**
     * Receives a remote track: a peer connection that asks for the audio and video that the
     * subscription requested.
     */
    public void subscribe(Context context) {
        // Set before any signal can go out, so the first candidate already carries serverId as its
        // key.
        subscribed = true;
        factoryHolder = PeerFactoryHolder.getInstance(context);
        peerConnection = PeerFactoryHolder.peerConnectionFactory.createPeerConnection(rtcConfiguration(), new TrackObserver());
        // With both flags false the offer asks to receive nothing.
        offer(audioEnabled, videoEnabled);
    }

    /**
     * The ICE servers of MilatroVideo.iceServers, when the app has set it.
     */
    private static PeerConnection.RTCConfiguration rtcConfiguration() {
        // Read on every call, so ICE servers set later apply only to later tracks; null gives an
        // empty list, that is, no STUN or TURN servers.
        LinkedList<NamedEndpoint> iceServers = MilatroVideo.iceServers;
        return new PeerConnection.RTCConfiguration(iceServers != null ? CallMediaManager.createIceServers(iceServers) : new LinkedList<PeerConnection.IceServer>());
    }

    private void offer(boolean receiveAudio, boolean receiveVideo) {
        MediaConstraints constraints = new MediaConstraints();
        // Both hints are mandatory constraints whose values are the strings true or false.
        ConstraintFactory.addConstraint("OfferToReceiveAudio", String.valueOf(receiveAudio), constraints.mandatory);
        ConstraintFactory.addConstraint("OfferToReceiveVideo", String.valueOf(receiveVideo), constraints.mandatory);
        // Offer creation is asynchronous; the result goes to SdpObserver2, which is handed this
        // track.
        peerConnection.createOffer(new SdpObserver2(this, true), constraints);
    }

    /**
     * Sends the track's SDP or candidate to the server. The server's replies name the track by
     * the key it has in room.tracks: the local pc id for a published track, the server id for a
     * subscribed one.
     */
    public void sendSignal(RequestType type, JSONObject data) {
        SignalingRequest request = new SignalingRequest(type);
        request.put("roomId", roomId);
        // Example: a subscribed track with serverId s7 sends s7, while the same track before
        // subscribing would have sent localPcId.
        request.put("localTrackId", subscribed ? serverId : localPcId);
        request.put("serverPcId", serverPcId);
        request.put("data", data);
        // Read once into a local, so the null check and the use see the same sender; with no
        // sender the signal is dropped without notice.
        PacketSender sender = client.packetSender;
        if (sender != null) {
            sender.enqueue(request);
        }
    }

    public void addIceCandidate(EndpointInfo candidate) {
        // Candidates that arrive before publish or subscribe, or after release, are ignored.
        if (peerConnection != null) {
            peerConnection.addIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
        }
    }

    /**
     * Turns the track's audio or video on or off, and once published tells the room's other
     * members through the server.
     */
    public void setMediaEnabled(MediaType mediaType, boolean enable, StatusListener listener) {
        // The local change comes first, for whichever track exists; a missing track is skipped,
        // not an error.
        if (mediaType == MediaType.AUDIO && audioTrack != null) {
            audioTrack.setEnabled(enable);
        }
        if (mediaType == MediaType.VIDEO && videoTrack != null) {
            videoTrack.setEnabled(enable);
        }
        // The server hears only once serverId exists; before that the listener is never
        // registered, so it hears nothing.
        if (client != null && serverId != null) {
            MilatroRequests.enableDisableVideoRoomMedia(client, CallState.register(listener), roomId, mediaType.getValue(), enable, serverId);
        }
    }

    public void mute(boolean muted) {
        // Acts on video only: muted true sends enable false, with no listener.
        setMediaEnabled(MediaType.VIDEO, !muted, null);
    }

    public void switchCamera(StatusListener listener, String cameraName) {
        // Only camera capturers can switch; for any other capturer the call does nothing and the
        // listener hears nothing.
        if (capturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) capturer).switchCamera(new CameraSwitchAdapter(listener), cameraName);
        }
    }

    /**
     * The four steps below build a local screen track; capture starts in startScreenCapture.
     */
    public void createSource() {
        // Marks the track local, so the getters read the local option fields.
        local = true;
        factoryHolder = PeerFactoryHolder.getInstance(null);
        // In WebRTC the boolean argument is the screencast flag.
        videoSource = PeerFactoryHolder.peerConnectionFactory.createVideoSource(true);
    }

    public void initialize() {
        // Shared across tracks and created only once; release does not dispose this one.
        if (PeerFactoryHolder.surfaceHelper == null) {
            PeerFactoryHolder.surfaceHelper = SurfaceTextureHelper.create("ScreenCaptureThread", PeerFactoryHolder.eglContext);
        }
    }

    public void enable() {
        // Only the flag; no track exists yet to enable.
        videoEnabled = true;
    }

    public void createTrack() {
        // Both ids append the current time in milliseconds to a fixed prefix, so tracks built in
        // different milliseconds get different ids.
        localStream = PeerFactoryHolder.peerConnectionFactory.createLocalMediaStream(IdPrefixBuilder.newBuilder("ARDAMS").append(System.currentTimeMillis()).toString());
        videoTrack = PeerFactoryHolder.peerConnectionFactory.createVideoTrack(IdPrefixBuilder.newBuilder("ARDAMSv0").append(System.currentTimeMillis()).toString(), videoSource);
        // This stream is what publish later adds to the peer connection.
        localStream.addTrack(videoTrack);
    }

    public void setTrackType(TrackType trackType) {
        this.trackType = trackType;
        // Both flags follow the type: SCREEN sets screenCapture, PLAYER sets player, and switching
        // to another type clears them.
        this.screenCapture = trackType == TrackType.SCREEN;
        this.player = trackType == TrackType.PLAYER;
    }

    public void startScreenCapture(Context context, VideoDimensions dimensions, VideoCapturer capturer) {
        this.capturer = capturer;
        // Frames go from the capturer into videoSource through its observer, on the shared surface
        // helper that initialize made, so createSource and initialize must have run first.
        capturer.initialize(PeerFactoryHolder.surfaceHelper, context, videoSource.getCapturerObserver());
        // Width and height come from the dimensions; the frame rate is always 30.
        capturer.startCapture(dimensions.width, dimensions.height, 30);
    }

    /**
     * Closes the peer connection and stops and frees the local capture. The shared factory stays.
     */
    public void release() {
        // Each step checks and then nulls its field, so a second release finds nothing left to
        // free.
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (capturer != null) {
            try {
                // Capture is stopped before dispose; an interrupt while stopping is rethrown
                // unchecked and the steps after it do not run.
                capturer.stopCapture();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            capturer.dispose();
            capturer = null;
        }
        if (surfaceHelper != null) {
            surfaceHelper.dispose();
            surfaceHelper = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
    }

    /**
     * Peer connection events of this track, moved onto the client's scheduler.
     */
    private final class TrackObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState state) {
            // Runs on client.scheduler rather than the WebRTC callback thread, so listener calls
            // and field changes happen there.
            client.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    // Checked inside the task, so a listener set before the task runs still hears
                    // the change.
                    if (listener == null) {
                        return;
                    }
                    // Only CONNECTED maps upward; NEW, CHECKING and COMPLETED report nothing,
                    // while DISCONNECTED, FAILED and CLOSED all become DISCONNECTED.
                    if (state == PeerConnection.IceConnectionState.CONNECTED) {
                        listener.onMediaStateChange(MediaState.CONNECTED);
                    } else if (state == PeerConnection.IceConnectionState.DISCONNECTED || state == PeerConnection.IceConnectionState.FAILED
                            || state == PeerConnection.IceConnectionState.CLOSED) {
                        listener.onMediaStateChange(MediaState.DISCONNECTED);
                    }
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            client.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The three parts match those addIceCandidate uses to rebuild a candidate
                        // that comes from the server.
                        JSONObject data = new JSONObject();
                        data.put("sdpMid", candidate.sdpMid);
                        data.put("sdpMLineIndex", candidate.sdpMLineIndex);
                        data.put("candidate", candidate.sdp);
                        sendSignal(RequestType.VIDEO_ENDPOINT_CANDIDATE, data);
                    } catch (JSONException e) {
                        // A JSON failure is only printed, and that candidate is not sent.
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            client.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    // Stored before notifying, so onMediaAvailable can already read remoteStream.
                    remoteStream = stream;
                    if (listener != null) {
                        listener.onMediaAvailable();
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
        }
    }

    /**
     * Options for publishing or subscribing; all flags are off until set.
     */
    public static class Options {
        private boolean audio;
        private boolean video;
        private boolean screen;
        /**
         * Null until set; nothing here supplies default dimensions.
         */
        private VideoDimensions videoDimensions;

        /**
         * Each setter returns this, so options chain as new Options().audio(true).video(true).
         */
        public Options audio(boolean audio) {
            this.audio = audio;
            return this;
        }

        public Options video(boolean video) {
            this.video = video;
            return this;
        }

        public Options screen(boolean screen) {
            this.screen = screen;
            return this;
        }

        public Options videoDimensions(VideoDimensions videoDimensions) {
            this.videoDimensions = videoDimensions;
            return this;
        }

        public boolean audioEnabled() {
            return audio;
        }

        public boolean videoEnabled() {
            return video;
        }

        public boolean isScreenCapture() {
            return screen;
        }

        public VideoDimensions getVideoDimensions() {
            return videoDimensions;
        }
    }

    public enum TrackType {
        CAMERA,
        PLAYER,
        SCREEN
    }

    public enum MediaType {
        /**
         * These codes are what setMediaEnabled sends to the server.
         */
        AUDIO(0), VIDEO(1);
        private final int value;

        MediaType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum MediaState {
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Calls arrive on client.scheduler, from the TrackObserver tasks.
     */
    public interface Listener {
        void onMediaAvailable();

        void onMediaStateChange(MediaState state);
    }
}
