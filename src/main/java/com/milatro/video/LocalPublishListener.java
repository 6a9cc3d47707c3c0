/*
 * Reports the outcome of publishing the local track for the call held by a
 * PublishAndSubscribeTask. On success a video call's listener gets onLocalStream, and on failure
 * the listener gets onError with code -1.
 */
package com.milatro.video;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class LocalPublishListener extends StatusListener {
    public final PublishAndSubscribeTask task;

    public LocalPublishListener(PublishAndSubscribeTask task) {
        this.task = task;
    }

    @Override
    public final void onSuccess() {
        RoomEventListener roomEventListener = this.task.listener;
        // Audio-only calls get no success callback.
        if (roomEventListener.listener != null && roomEventListener.call.isVideoCall()) {
            roomEventListener.listener.onLocalStream(roomEventListener.call);
        }
    }

    @Override
    public final void onError(MilatroError error) {
        RoomEventListener roomEventListener = this.task.listener;
        if (roomEventListener.listener != null) {
            roomEventListener.listener.onError(roomEventListener.call, -1, "Can not publish the local video track");
        }
    }
}
