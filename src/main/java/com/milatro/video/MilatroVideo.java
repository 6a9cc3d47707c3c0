/*
 * Sets up room-based calls. startVideoCall builds publish options from the call and creates the
 * local media with createLocalVideoTrack. It then joins the room through connect, passing a
 * RoomEventListener that publishes and subscribes once the room connects. connect only registers
 * the room and queues a join request, so the room it returns is still CONNECTING.
 * createLocalVideoTrack draws on the shared PeerFactoryHolder factory and EGL context, and release
 * disposes those shared objects after releasing the room's tracks.
 */
package com.milatro.video;

import android.content.Context;

import callbacks.IdPrefixBuilder;
import callbacks.ParamSetter;

import app.connection.PacketSender;
import app.media.CallState;

import signaling.RequestType;
import signaling.SignalingRequest;

import pending.ConstraintFactory;
import pending.NamedEndpoint;

import com.milatro.MilatroClient;
import com.milatro.call.CallMediaManager;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.LinkedList;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class MilatroVideo {
    public static LinkedList<NamedEndpoint> iceServers;

    /**
     * Takes the next request id under CallState.lock so concurrent joins get distinct ids. It then
     * queues a VIDEO_ENDPOINT_JOIN_ROOM request carrying that id and the room token.
     */
    public static MilatroRoom connect(MilatroClient client, String roomToken, MilatroRoomListener roomListener) {
        MilatroRoom room = new MilatroRoom(client);
        room.setListener(roomListener);
        room.state = MilatroRoom.State.CONNECTING;
        int requestId;
        synchronized (CallState.lock) {
            requestId = ++CallState.requestCounter;
        }
        // The room is registered under its id before the request is queued, so it can be found by
        // that id from the moment the request can go out.
        MilatroClient.roomsById.put(requestId, room);
        SignalingRequest request = new SignalingRequest(RequestType.VIDEO_ENDPOINT_JOIN_ROOM);
        ParamSetter.fillParams(requestId, request, "requestId", "roomToken", roomToken);
        PacketSender packetSender = client.packetSender;
        // With no packet sender the request is never sent, and the room stays CONNECTING and
        // registered.
        if (packetSender != null) {
            packetSender.enqueue(request);
        }
        return room;
    }

    /**
     * With null options the enabled flags keep the track's defaults. One local media stream is
     * created per call, and an audio track, a camera video track or both are added to it according
     * to those flags.
     */
    public static MilatroVideoTrack createLocalVideoTrack(Context context, MilatroVideoTrack.Options options) {
        MilatroVideoTrack track = new MilatroVideoTrack();
        track.local = true;

        if (options != null) {
            track.audioEnabled = options.audioEnabled();
            track.videoEnabled = options.videoEnabled();
            track.screenCapture = options.isScreenCapture();
        }

        track.factoryHolder = PeerFactoryHolder.getInstance(context);
        MediaConstraints audioConstraints = new MediaConstraints();
        // All audio constraints are mandatory: echo cancellation, gain control, high-pass filter
        // and noise suppression are on, and audio mirroring is off.
        ConstraintFactory.addConstraint("googEchoCancellation", "true", audioConstraints.mandatory);
        ConstraintFactory.addConstraint("googExperimentalEchoCancellation", "true", audioConstraints.mandatory);
        ConstraintFactory.addConstraint("googAutoGainControl", "true", audioConstraints.mandatory);
        ConstraintFactory.addConstraint("googExperimentalAutoGainControl", "true", audioConstraints.mandatory);
        ConstraintFactory.addConstraint("googHighpassFilter", "true", audioConstraints.mandatory);
        ConstraintFactory.addConstraint("googNoiseSuppression", "true", audioConstraints.mandatory);
        ConstraintFactory.addConstraint("googExperimentalNoiseSuppression", "true", audioConstraints.mandatory);
        ConstraintFactory.addConstraint("googAudioMirroring", "false", audioConstraints.mandatory);

        // Stream and track ids are a fixed prefix followed by the current time in milliseconds.
        track.localStream = PeerFactoryHolder.peerConnectionFactory.createLocalMediaStream(IdPrefixBuilder.newBuilder("ARDAMS").append(System.currentTimeMillis()).toString());
        if (track.audioEnabled) {
            AudioSource audioSource = PeerFactoryHolder.peerConnectionFactory.createAudioSource(audioConstraints);
            AudioTrack audioTrack = PeerFactoryHolder.peerConnectionFactory.createAudioTrack(IdPrefixBuilder.newBuilder("ARDAMSa0").append(System.currentTimeMillis()).toString(), audioSource);
            track.audioTrack = audioTrack;
            track.audioSource = audioSource;
            track.localStream.addTrack(audioTrack);
        }

        if (track.videoEnabled) {
            VideoCapturer videoCapturer = CallMediaManager.createCameraCapturer(context);
            // Frames are delivered on a helper thread named CaptureThread that shares the holder's
            // EGL context.
            SurfaceTextureHelper surfaceHelper = SurfaceTextureHelper.create("CaptureThread", PeerFactoryHolder.eglContext);
            VideoSource videoSource = PeerFactoryHolder.peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            // Default capture size when no dimensions are given
            int width = VideoDimensions.WVGA_VIDEO_DIMENSIONS.width;
            int height = VideoDimensions.WVGA_VIDEO_DIMENSIONS.height;
            // Explicit dimensions from options replace the WVGA default; for example, QUALITY_720P
            // set by startVideoCall yields the HD_720P width and height.
            if (options.getVideoDimensions() != null) {
                width = options.getVideoDimensions().width;
                height = options.getVideoDimensions().height;
            }
            // The capturer is initialized with the video source's observer before startCapture,
            // then captures at 30 frames per second at the chosen size.
            videoCapturer.initialize(surfaceHelper, context, videoSource.getCapturerObserver());
            videoCapturer.startCapture(width, height, 30);
            VideoTrack videoTrack = PeerFactoryHolder.peerConnectionFactory.createVideoTrack(IdPrefixBuilder.newBuilder("ARDAMSv0").append(System.currentTimeMillis()).toString(), videoSource);
            track.videoTrack = videoTrack;
            track.videoSource = videoSource;
            // The capturer and surface helper are kept on the track alongside the source and the
            // video track they feed.
            track.capturer = videoCapturer;
            track.surfaceHelper = surfaceHelper;
            track.localStream.addTrack(videoTrack);
        }
        return track;
    }

    public static void release(MilatroRoom room) {
        if (room != null) {
            // Releases each track from a copy of the map's values, so the map itself is not walked
            // while tracks are released, and then empties the map.
            ArrayList<MilatroVideoTrack> trackList = new ArrayList<>(room.tracks.values());
            for (int i = 0; i < trackList.size(); i++) {
                trackList.get(i).release();
            }
            room.tracks.clear();
            // Dispose the shared peer connection factory and EGL resources
            synchronized (PeerFactoryHolder.getInstance(room.client.context)) {
                if (PeerFactoryHolder.peerConnectionFactory != null) {
                    PeerFactoryHolder.peerConnectionFactory.dispose();
                    PeerFactoryHolder.peerConnectionFactory = null;
                }
                if (PeerFactoryHolder.eglBase != null) {
                    PeerFactoryHolder.eglBase.release();
                    PeerFactoryHolder.eglBase = null;
                }
                PeerFactoryHolder.eglContext = null;
                if (PeerFactoryHolder.surfaceHelper != null) {
                    PeerFactoryHolder.surfaceHelper.dispose();
                    PeerFactoryHolder.surfaceHelper = null;
                }
            }
        }
    }

    /**
     * Audio is always requested, video only for video calls, and screen capture never.
     */
    public static void startVideoCall(MilatroClient client, MilatroCall2 call) {
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        options.video(call.isVideoCall());
        options.screen(false);
        // A null quality, or one not listed, sets no dimensions, which leaves
        // createLocalVideoTrack on its WVGA default when getVideoDimensions() then gives null.
        if (call.videoQuality != null) {
            switch (call.videoQuality) {
                case QUALITY_288P:
                    options.videoDimensions(VideoDimensions.CIF_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_480P:
                    options.videoDimensions(VideoDimensions.WVGA_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_720P:
                    options.videoDimensions(VideoDimensions.HD_720P_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_1080P:
                    options.videoDimensions(VideoDimensions.HD_1080P_VIDEO_DIMENSIONS);
                    break;
            }
        }

        // The local track is created before connecting and stored on the call. The same track goes
        // into the RoomEventListener that publishes it once the room connects.
        MilatroVideoTrack localVideoTrack = createLocalVideoTrack(client.context, options);
        call.localVideoTrack = localVideoTrack;

        call.room = connect(client, call.roomToken, new RoomEventListener(client, localVideoTrack, call.callListener, call));
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED,
    }
}
