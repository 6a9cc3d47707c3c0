/*
 * Queued by addScreenTrack onto the client's scheduler; run only starts the capture, and
 * publishing waits for ScreenTrackAddHandler.onSuccess. The call, capture and listener are public
 * fields so that the handler and listener chain can reach them.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroScreenCapture;

/**
 * Starts a screen capture whose track is then published into the call's room; see
 * {@link ScreenTrackAddListener}.
 */
public final class ScreenTrackAddTask implements Runnable {

    public final MilatroCall2 call;
    public final MilatroScreenCapture screenCapture;
    public final StatusListener listener;

    public ScreenTrackAddTask(MilatroCall2 call, MilatroScreenCapture screenCapture, StatusListener listener) {
        this.call = call;
        this.screenCapture = screenCapture;
        this.listener = listener;
    }

    @Override
    public void run() {
        screenCapture.startCapture(new ScreenTrackAddHandler(this));
    }
}
