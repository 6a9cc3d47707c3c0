/*
 * Queued by addVideoTrack; since the track already exists, run calls
 * VideoTrackAddHandler.onSuccess directly on the scheduler's thread, with no capture step, and so
 * reuses the same publish path. The listener stays reachable through task.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

/**
 * Publishes one more local track into the call's room; see {@link VideoTrackAddListener}.
 */
public final class VideoTrackAddTask implements Runnable {

    public final MilatroCall2 call;
    public final MilatroVideoTrack track;
    public final StatusListener listener;

    public VideoTrackAddTask(MilatroCall2 call, MilatroVideoTrack track, StatusListener listener) {
        this.call = call;
        this.track = track;
        this.listener = listener;
    }

    @Override
    public void run() {
        new VideoTrackAddHandler(this).onSuccess(track);
    }
}
