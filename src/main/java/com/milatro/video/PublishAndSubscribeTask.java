/*
 * Runs once the room has connected. It publishes the call's local track with a
 * LocalPublishListener, then gives every remote track already in the room a VideoTrackListener.
 * Each of those tracks is subscribed with audio on, video only for video calls and no screen
 * capture, and the subscription results are ignored.
 */
package com.milatro.video;

import java.util.List;

public final class PublishAndSubscribeTask implements Runnable {
    public final MilatroRoom room;
    public final RoomEventListener listener;

    public PublishAndSubscribeTask(RoomEventListener listener, MilatroRoom room) {
        this.listener = listener;
        this.room = room;
    }

    @Override
    public final void run() {
        this.room.publish(this.listener.track, new LocalPublishListener(this));
        List<MilatroVideoTrack> remoteTracks = this.room.getRemoteTracks();
        for (int i = 0; i < remoteTracks.size(); i++) {
            MilatroVideoTrack track = remoteTracks.get(i);
            track.setListener(new VideoTrackListener(this.listener.client, track, this.listener.call, this.listener.call.callListener));
            MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
            options.audio(true);
            options.video(this.listener.call.isVideoCall());
            options.screen(false);
            this.room.subscribe(track, options, new SubscribeStatusListener());
        }
    }
}
