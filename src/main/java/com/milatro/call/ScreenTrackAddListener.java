/*
 * Reports the result of adding a screen track for a ScreenTrackAddHandler's task. On success the
 * track becomes the call's addedVideoTrack and is announced to the call listener, and then the
 * task's listener is told. On error the task's listener gets a new MilatroError with the same code
 * and message.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

/**
 * Listener tương ứng với Task {@link ScreenTrackAddTask}
 */
public final class ScreenTrackAddListener extends StatusListener {

    public final MilatroVideoTrack track;
    public final ScreenTrackAddHandler parentListener;

    public ScreenTrackAddListener(ScreenTrackAddHandler parentListener, MilatroVideoTrack track) {
        this.parentListener = parentListener;
        this.track = track;
    }

    @Override
    public void onSuccess() {
        // addedVideoTrack is set only when a call listener exists. Without one, the track is not
        // recorded, yet the task's listener still gets onSuccess.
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
            parentListener.task.listener.onError(new MilatroError(error.getCode(), error.getMessage()));
        }
    }
}
