/*
 * Each time a subscribed track gets media, decides whether it becomes the call's main remote video
 * or is announced as an extra track, and reduces the track's media states to the call's connected
 * or disconnected. It reads and writes call.remoteVideoTrack, which every listener built for the
 * same call sees.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

/**
 * Routes media events of a room call's subscribed track to the call's listener.
 */
public final class VideoTrackListener implements MilatroVideoTrack.Listener {
    private final MilatroClient client;
    private final MilatroCall2 call;
    private final MilatroVideoTrack track;
    private final MilatroCall2.MilatroCallListener listener;

    public VideoTrackListener(MilatroClient client, MilatroVideoTrack track, MilatroCall2 call, MilatroCall2.MilatroCallListener listener) {
        this.client = client;
        this.call = call;
        this.track = track;
        this.listener = listener;
    }

    @Override
    public void onMediaAvailable() {
        // The first track with media that is not a screen capture becomes the call's remote
        // video (whose connection gives the call's stats) and raises onRemoteStream. Screen
        // captures and all later tracks raise onVideoTrackAdded instead.
        if (call.remoteVideoTrack == null) {
            if (!track.isScreenCapture()) {
                // Set before onRemoteStream runs, and even when there is no listener, so the track
                // is the remote video either way.
                call.remoteVideoTrack = track;
                if (listener != null) {
                    listener.onRemoteStream(call);
                }
                return;
            }

            // A screen capture that arrives first is not stored on the call, so a later camera
            // track can still become the remote video.
            if (listener == null) {
                return;
            }

            listener.onVideoTrackAdded(track);
        } else {
            // Also reached when onMediaAvailable fires again for the track already set as remote
            // video, which is then reported through onVideoTrackAdded.
            if (listener == null) {
                return;
            }

            listener.onVideoTrackAdded(track);
        }
    }

    @Override
    public void onMediaStateChange(MilatroVideoTrack.MediaState state) {
        if (listener != null) {
            // Every track state other than CONNECTED is reported to the call as
            // DISCONNECTED.
            listener.onMediaStateChange(call, state == MilatroVideoTrack.MediaState.CONNECTED ? MilatroCall2.MediaState.CONNECTED : MilatroCall2.MediaState.DISCONNECTED);
        }
    }
}
