/*
 * Builds and drives one WebRTC peer connection for a MilatroCall. startCall initializes the
 * library, creates the factory, the audio source and optional camera capture, wraps them in a
 * local stream, configures ICE and the connection, and creates an offer when asked. setRemoteSdp
 * and addIceCandidate feed JSON from the peer into that connection, so startCall must run before
 * them. restartMedia rebuilds the local stream on the existing connection and can renegotiate, and
 * release tears the media down once. The factory, sources, capturer, executor and EGL objects sit
 * in static fields, so every instance shares them.
 */
package com.milatro.call;

import android.content.Context;

import pending.ConstraintFactory;
import pending.EndpointInfo;
import pending.IdNamePair;
import pending.NamedEndpoint;
import pending.SdpCreateObserver;

import callbacks.IdPrefixBuilder;

import java.util.LinkedList;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public final class CallMediaManager {
    /**
     * Overwritten by each constructor with the client's scheduler; setMute posts here and
     * SetSdpObserver posts answer creation here.
     */
    public static ScheduledExecutorService executor;
    /**
     * Created in startCall and disposed and nulled in release; restartMedia and both track
     * builders need it non-null.
     */
    public static PeerConnectionFactory peerConnectionFactory;
    public static CameraVideoCapturer videoCapturer;
    public static AudioSource audioSource;
    public static VideoSource videoSource;
    /**
     * Taken from eglBase in startCall and used for the codec factories and the capture thread's
     * texture helper; also copied onto call.eglContext.
     */
    public static EglBase.Context eglContext;
    public static EglBase eglBase;
    public MediaStream mediaStream;
    public PeerConnection peerConnection;
    public AudioTrack audioTrack;
    public VideoTrack videoTrack;
    public SurfaceTextureHelper surfaceTextureHelper;
    public MilatroCall call;
    public Context context;
    /**
     * Set by startCall and cleared by release, so a second release, or a release before any start,
     * does nothing.
     */
    public boolean started = false;
    public ProgressCallback listener = null;
    public LinkedList<NamedEndpoint> iceServers;
    public MediaConstraints sdpConstraints;
    /**
     * SetSdpObserver reads this after a local description has been applied and dereferences it
     * when a listener is present, so it must be non-null by then.
     */
    public SessionDescription pendingSdp;
    public boolean iceConnected = false;

    /**
     * Only stores references and replaces the shared executor; no media or connection exists until
     * startCall. call.getClient() must be non-null.
     */
    public CallMediaManager(MilatroCall call, LinkedList<NamedEndpoint> iceServers, ProgressCallback listener) {
        this.call = call;
        this.context = call.getContext();
        this.listener = listener;
        this.iceServers = iceServers;
        executor = call.getClient().getScheduler();
    }

    /**
     * Runs later on the executor, not on the caller's thread. It has no effect if startCall has
     * not yet created the audio track. muted=true disables the track and muted=false enables it.
     */
    public final void setMute(final boolean muted) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                if (audioTrack != null) {
                    audioTrack.setEnabled(!muted);
                }
            }
        });
    }

    /**
     * The "type" value is matched case-insensitively, as a number or a name, first to 1, 2 or 3
     * and then to a SessionDescription.Type. For example, "ANSWER" becomes 3, which gives ANSWER
     * with isOffer false, and "0" becomes 1, which gives OFFER. Any unknown value is treated as an
     * offer. A missing key or a null peerConnection throws inside the try, and the stack trace is
     * printed without being rethrown.
     */
    public final void setRemoteSdp(final MilatroCall call, JSONObject sdp) {
        try {
            String typeString = sdp.getString("type");
            String description = sdp.getString("sdp");
            int type;
            if (typeString.equalsIgnoreCase("0") || typeString.equalsIgnoreCase("offer")) {
                type = 1;
            } else if (typeString.equalsIgnoreCase("1") || typeString.equalsIgnoreCase("pranswer")) {
                type = 2;
            } else if (typeString.equalsIgnoreCase("2") || typeString.equalsIgnoreCase("answer")) {
                type = 3;
            } else {
                type = 1;
            }
            SessionDescription.Type sdpType;
            boolean isOffer;
            if (type == 1) {
                sdpType = SessionDescription.Type.OFFER;
                isOffer = true;
            } else if (type == 2) {
                sdpType = SessionDescription.Type.PRANSWER;
                isOffer = false;
            } else if (type == 3) {
                sdpType = SessionDescription.Type.ANSWER;
                isOffer = false;
            } else {
                sdpType = SessionDescription.Type.OFFER;
                isOffer = true;
            }
            // isOffer is passed to SetSdpObserver, so applying a remote offer leads to an answer
            // being created.
            SetSdpObserver sdpObserver = new SetSdpObserver(false, isOffer, call);
            SessionDescription sessionDescription = new SessionDescription(sdpType, description);
            peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads sdpMid, sdpMLineIndex and candidate from the JSON. SetSdpObserver drains queued
     * candidates through this method once both descriptions are set. Parse errors, and calls made
     * before startCall has created peerConnection, are only printed.
     */
    public final void addIceCandidate(JSONObject iceCandidate) {
        try {
            String sdpMid = iceCandidate.getString("sdpMid");
            int sdpMLineIndex = iceCandidate.getInt("sdpMLineIndex");
            String candidateString = iceCandidate.getString("candidate");
            IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, candidateString);
            peerConnection.addIceCandidate(candidate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires startCall to have run, because it uses peerConnection, mediaStream, the factory and
     * the static audioSource without null checks. The old stream is removed and disposed, and a
     * new one is built that reuses the existing audio source. Its audio track starts enabled or
     * disabled according to call.isMute().
     */
    public final void restartMedia(final boolean offer, final boolean isVideoCall) {
        call.eglContext = eglContext;
        peerConnection.removeStream(mediaStream);
        mediaStream.dispose();
        // The new stream and track ids are the prefix followed by the current time in
        // milliseconds.
        mediaStream = peerConnectionFactory.createLocalMediaStream(IdPrefixBuilder.newBuilder("ARDAMS").append(System.currentTimeMillis()).toString());
        String audioTrackId = IdPrefixBuilder.newBuilder("ARDAMSa0").append(System.currentTimeMillis()).toString();
        audioTrack = peerConnectionFactory.createAudioTrack(audioTrackId, audioSource);
        audioTrack.setEnabled(!call.isMute());
        mediaStream.addTrack(audioTrack);

        if (isVideoCall) {
            // A running capture is stopped, and its helper and source disposed, before they are
            // replaced.
            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    // An interrupted stopCapture is rethrown unchecked, which aborts the restart
                    // before the new stream is added.
                    throw new RuntimeException(e);
                }
                videoCapturer.dispose();
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
            }
            if (videoSource != null) {
                videoSource.dispose();
            }
            // The capture chain is then rebuilt in the same order as in startCall: capturer,
            // helper on its own capture thread, source, and track.
            videoCapturer = (CameraVideoCapturer) createCameraCapturer(context);
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            int frameRate = 30;
            int width = 800;
            int height = 480;
            // Capture size by call quality: 1 = 1280x720, 2 = 1920x1080, otherwise 800x480
            switch (call.quality) {
                case 1: {
                    width = 1280;
                    height = 720;
                    break;
                }
                case 2: {
                    width = 1920;
                    height = 1080;
                    break;
                }
            }

            // initialize must come before startCapture. It wires the capturer to the video
            // source's observer, so frames reach the source and its track. With quality 1, for
            // example, capture starts at 1280x720 and 30 fps.
            videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
            videoCapturer.startCapture(width, height, frameRate);
            String videoTrackId = IdPrefixBuilder.newBuilder("ARDAMSv0").append(System.currentTimeMillis()).toString();
            videoTrack = peerConnectionFactory.createVideoTrack(videoTrackId, videoSource);
            videoTrack.setEnabled(true);
            mediaStream.addTrack(videoTrack);
            // Marks the call as video, so a later remote offer on this call is answered with
            // OfferToReceiveVideo set to true.
            call.setVideoCall(true);
        }
        call.localStream = mediaStream;

        // The rebuilt stream is attached to the same connection, and the listener receives the
        // same onLocalStream notification as in startCall.
        peerConnection.addStream(mediaStream);
        if (call.callListener != null) {
            call.callListener.onLocalStream(call);
        }

        // Renegotiation is done only when offer is true. Audio is always requested, and video only
        // on a video call.
        if (offer) {
            sdpConstraints = new MediaConstraints();
            ConstraintFactory.addConstraint("OfferToReceiveAudio", "true", sdpConstraints.mandatory);
            if (isVideoCall) {
                ConstraintFactory.addConstraint("OfferToReceiveVideo", "true", sdpConstraints.mandatory);
            } else {
                ConstraintFactory.addConstraint("OfferToReceiveVideo", "false", sdpConstraints.mandatory);
            }
            SdpCreateObserver sdpObserver = new SdpCreateObserver(true, call);
            peerConnection.createOffer(sdpObserver, sdpConstraints);
        }
    }

    /**
     * One IceServer is produced per entry, in list order, from its uri, username and password. An
     * empty list gives an empty result.
     */
    public static LinkedList<PeerConnection.IceServer> createIceServers(LinkedList<NamedEndpoint> configs) {
        LinkedList<PeerConnection.IceServer> servers = new LinkedList<>();

        for (NamedEndpoint config : configs) {
            servers.add(new PeerConnection.IceServer(config.uri, config.username, config.password));
        }

        return servers;
    }

    /**
     * Camera2 is used when the device supports it, and Camera1 otherwise. The true argument asks
     * Camera1 to capture to a texture.
     */
    public static VideoCapturer createCameraCapturer(Context context) {
        if (Camera2Enumerator.isSupported(context.getApplicationContext())) {
            Camera2Enumerator enumerator = new Camera2Enumerator(context.getApplicationContext());
            return findCapturer(enumerator);
        } else {
            Camera1Enumerator enumerator = new Camera1Enumerator(true);
            return findCapturer(enumerator);
        }
    }

    // Prefers a front-facing camera, then falls back to any other one
    public static VideoCapturer findCapturer(CameraEnumerator enumerator) {
        // For example, with a back camera listed first and a front camera second, the first loop
        // returns the front one. A device whose createCapturer gives null is skipped, and null is
        // returned when no device yields a capturer.
        String[] deviceNames = enumerator.getDeviceNames();

        int count = deviceNames.length;

        for (int index = 0; index < count; ++index) {
            String deviceName = deviceNames[index];
            if (enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer capturer = enumerator.createCapturer(deviceName, null);
                if (capturer != null) {
                    return capturer;
                }
            }
        }

        // This second pass runs only when no front camera produced a capturer, and it tries the
        // other cameras in enumeration order.
        for (int index = 0; index < count; ++index) {
            String deviceName = deviceNames[index];
            if (!enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer capturer = enumerator.createCapturer(deviceName, null);
                if (capturer != null) {
                    return capturer;
                }
            }
        }

        return null;
    }

    /**
     * The order of steps matters. The library is initialized before the factory, the EGL base is
     * created before the codec factories and the capture helper, and the tracks are created before
     * the stream. The stream is built before the connection and added after it, and the offer
     * comes last.
     */
    public final void startCall(final boolean offer) {
        started = true;
        final boolean isVideoCall = call.isVideoCall();

        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions());
        eglBase = EglBase.create();
        eglContext = eglBase.getEglBaseContext();
        // A hardware-aware encoder is built with the Intel VP8 encoder and the H.264 high profile
        // both turned off.
        DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(eglContext, false, false);
        DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglContext);
        peerConnectionFactory = PeerConnectionFactory.builder().setVideoEncoderFactory(encoderFactory).setVideoDecoderFactory(decoderFactory).createPeerConnectionFactory();

        // Echo cancellation, auto gain control, the high-pass filter and noise suppression are
        // switched on as mandatory audio constraints, with audio mirroring switched off.
        MediaConstraints audioConstraints = new MediaConstraints();
        ConstraintFactory.addConstraint("googEchoCancellation", "true", audioConstraints.mandatory);
        ConstraintFactory.addConstraint("googExperimentalEchoCancellation", "true", audioConstraints.mandatory);
        ConstraintFactory.addConstraint("googAutoGainControl", "true", audioConstraints.mandatory);
        ConstraintFactory.addConstraint("googExperimentalAutoGainControl", "true", audioConstraints.mandatory);
        ConstraintFactory.addConstraint("googHighpassFilter", "true", audioConstraints.mandatory);
        ConstraintFactory.addConstraint("googNoiseSuppression", "true", audioConstraints.mandatory);
        ConstraintFactory.addConstraint("googExperimentalNoiseSuppression", "true", audioConstraints.mandatory);
        ConstraintFactory.addConstraint("googAudioMirroring", "false", audioConstraints.mandatory);

        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        mediaStream = peerConnectionFactory.createLocalMediaStream(IdPrefixBuilder.newBuilder("ARDAMS").append(System.currentTimeMillis()).toString());
        String audioTrackId = IdPrefixBuilder.newBuilder("ARDAMSa0").append(System.currentTimeMillis()).toString();
        audioTrack = peerConnectionFactory.createAudioTrack(audioTrackId, audioSource);
        // Unlike restartMedia, the track starts enabled here whatever call.isMute() returns.
        audioTrack.setEnabled(true);
        mediaStream.addTrack(audioTrack);

        if (isVideoCall) {
            videoCapturer = (CameraVideoCapturer) createCameraCapturer(context);
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            int frameRate = 30;
            int width = 800;
            int height = 480;
            // Capture size by call quality: 1 = 1280x720, 2 = 1920x1080, otherwise 800x480
            switch (call.quality) {
                case 1: {
                    width = 1280;
                    height = 720;
                    break;
                }
                case 2: {
                    width = 1920;
                    height = 1080;
                    break;
                }
            }

            videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
            videoCapturer.startCapture(width, height, frameRate);
            String videoTrackId = IdPrefixBuilder.newBuilder("ARDAMSv0").append(System.currentTimeMillis()).toString();
            videoTrack = peerConnectionFactory.createVideoTrack(videoTrackId, videoSource);
            videoTrack.setEnabled(true);
            mediaStream.addTrack(videoTrack);

            // This is the only place where startCall hands the EGL context to the call, so
            // audio-only calls leave call.eglContext untouched.
            call.eglContext = eglContext;
        }

        call.localStream = mediaStream;
        if (call.callListener != null) {
            call.callListener.onLocalStream(call);
        }

        // The observer is built even when offer is false. In that case it goes unused, and the
        // answer comes later through SetSdpObserver.
        SdpCreateObserver sdpObserver = new SdpCreateObserver(true, call);
        PeerObserver observer = new PeerObserver(call);

        LinkedList<PeerConnection.IceServer> iceServers = createIceServers(this.iceServers);
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // App-to-phone calls use maximum-compatibility bundling, and all other calls use the
        // balanced policy.
        if (call.isAppToPhoneCall()) {
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
        } else {
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        }
        // RTCP must be muxed onto the RTP port, candidates keep being gathered after the first
        // round, and TCP candidates are not gathered.
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

        // PeerObserver(call) receives the connection's events. The call is flagged before the
        // local stream is attached.
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, observer);
        call.peerConnectionCreated = true;
        peerConnection.addStream(mediaStream);

        if (offer) {
            sdpConstraints = new MediaConstraints();
            ConstraintFactory.addConstraint("OfferToReceiveAudio", "true", sdpConstraints.mandatory);
            if (isVideoCall) {
                ConstraintFactory.addConstraint("OfferToReceiveVideo", "true", sdpConstraints.mandatory);
            } else {
                ConstraintFactory.addConstraint("OfferToReceiveVideo", "false", sdpConstraints.mandatory);
            }
            peerConnection.createOffer(sdpObserver, sdpConstraints);
        }
    }

    /**
     * Disposal order: connection first, then audio source, capturer, texture helper and video
     * source, then the factory, and the EGL base last. Because the sources, capturer, factory and
     * EGL base are static, this also tears down media shared with other instances.
     */
    public final void release() {
        // This guard makes release run only once after each startCall.
        if (!started) {
            return;
        }

        // The flag is cleared before disposal starts, so if stopCapture throws below, a later
        // release returns at once and leaves the remaining objects undisposed.
        started = false;

        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }

        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }

        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }

        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }

        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }

        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }

        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }

        // The context came from eglBase and is unusable once the base is released, so it is
        // cleared here as well.
        eglContext = null;
    }

    /**
     * SetSdpObserver calls onLocalSdp with a type number (1 for an offer, 2 for a provisional
     * answer, 3 for an answer) and the SDP text once a local description has been applied.
     */
    public interface ProgressCallback {
        void onLocalSdp(IdNamePair description);
        void onAddStream(MediaStream stream);

        void onIceCandidate(EndpointInfo iceCandidate);
        void onIceState(IceState state);

        enum IceState {
            NEW,
            CHECKING,
            CONNECTED,
            COMPLETED,
            FAILED,
            DISCONNECTED,
            CLOSED
        }
    }
}
