/*
 * Replaces the call's local track in its video room. Any existing local track is unpublished
 * first. A new audio and video track, without screen capture, is then created with dimensions
 * chosen from the call's video quality. It is muted to match videoMuted and published, with a
 * PublishListener reporting the outcome. Nothing happens when the call has no room.
 */
package com.milatro.call;

import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.VideoDimensions;

/**
 * Task để publish video lên video room
 */
public final class PublishTask implements Runnable {

    public final MilatroCall2 call;

    public PublishTask(MilatroCall2 call) {
        this.call = call;
    }

    @Override
    public void run() {
        if (call.room != null) {
            if (call.localVideoTrack != null) {
                // The old track's unpublish result is ignored through EmptyStatusListener, and
                // creating and publishing the new track does not wait for it.
                call.room.unpublish(call.localVideoTrack, new EmptyStatusListener());
            }
            MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
            options.audio(true);
            options.video(true);
            options.screen(false);
            // With no quality, or one not handled by this switch, videoDimensions is never called
            // on the options.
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
            // The new track replaces the field before publishing, so a later run unpublishes this
            // track even if its publish failed.
            call.localVideoTrack = MilatroVideo.createLocalVideoTrack(call.client.context, options);
            // Mute is applied before publishing so the track enters the room already in the call's
            // current video mute state.
            call.localVideoTrack.mute(call.videoMuted);
            call.room.publish(call.localVideoTrack, new PublishListener(this));
        }
    }
}
