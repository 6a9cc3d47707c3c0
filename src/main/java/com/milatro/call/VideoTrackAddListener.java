/*
 * Reports the outcome of adding a video track for a VideoTrackAddHandler's task. On success the
 * track is stored as the call's addedVideoTrack and passed to onVideoTrackAdded, and then the
 * task's listener gets onSuccess. On error only the task's listener is told.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

/**
 * Listener tương ứng với Task {@link VideoTrackAddTask}
 */
public final class VideoTrackAddListener extends StatusListener {

    public final MilatroVideoTrack track;
    public final VideoTrackAddHandler parentListener;

    public VideoTrackAddListener(VideoTrackAddHandler parentListener, MilatroVideoTrack track) {
        this.parentListener = parentListener;
        this.track = track;
    }

    @Override
    public void onSuccess() {
        // Storing the track and announcing it both depend on a call listener. Without one the
        // track is not recorded, but the task's listener still succeeds.
        if (parentListener.task.call.callListener != null) {
            parentListener.task.call.addedVideoTrack = track;
            parentListener.task.call.callListener.onVideoTrackAdded(track);
        }
        if (parentListener.task.listener != null) {
            parentListener.task.listener.onSuccess();
        }
    }

    @Override
    public void onError(MilatroError error) {
        if (parentListener.task.listener != null) {
            // A fresh MilatroError with the same code and message is passed on, not the received
            // instance.
            parentListener.task.listener.onError(new MilatroError(error.getCode(), error.getMessage()));
        }
    }
}
