/*
 * Receives the screen track once capture succeeds and publishes it through the call's room,
 * passing this handler and the track to a ScreenTrackAddListener.
 */
package com.milatro.call;

import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroVideoTrack;

/**
 * Receives the captured screen track of a {@link ScreenTrackAddTask} and publishes it into the
 * call's room.
 */
public final class ScreenTrackAddHandler extends CallbackListener<MilatroVideoTrack> {

    public final ScreenTrackAddTask task;

    public ScreenTrackAddHandler(ScreenTrackAddTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(MilatroVideoTrack track) {
        // With no room, e.g. after release, the track is not published.
        if (task.call.room != null) {
            task.call.room.publish(track, new ScreenTrackAddListener(this, track));
        }
    }
}
