/*
 * Publishes a given track into the call's room, attaching a VideoTrackAddListener built from this
 * handler and the track; nothing is published while room is null, e.g. after release.
 */
package com.milatro.call;

import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroVideoTrack;

/**
 * Receives the track of a {@link VideoTrackAddTask} and publishes it into the call's room.
 */
public final class VideoTrackAddHandler extends CallbackListener<MilatroVideoTrack> {

    public final VideoTrackAddTask task;

    public VideoTrackAddHandler(VideoTrackAddTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(MilatroVideoTrack track) {
        if (task.call.room != null) {
            task.call.room.publish(track, new VideoTrackAddListener(this, track));
        }
    }
}
