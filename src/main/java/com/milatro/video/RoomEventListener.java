/*
 * Each handled event hands a Runnable to client.scheduler. onConnected queues a
 * PublishAndSubscribeTask, and added tracks get a VideoTrackListener plus a subscription with the
 * same options that task uses. Removed tracks are unsubscribed, and media notifications are
 * forwarded as onTrackMediaStateChange. The call, its local track and its listener are fixed at
 * construction and shared with those tasks.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.call.EmptyStatusListener;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONObject;

/**
 * Bridges room events for a MilatroCall2 to its call listener. Work runs on the client scheduler,
 * not on the thread delivering the event. Disconnect, participant, message and error events are
 * ignored.
 */
public final class RoomEventListener implements MilatroRoomListener {
    public final MilatroClient client;
    public final MilatroVideoTrack track;
    /**
     * May be null; every use checks it before calling.
     */
    public final MilatroCall2.MilatroCallListener listener;
    public final MilatroCall2 call;

    public void onDisconnected(MilatroRoom room) {
    }

    public void onParticipantConnected(MilatroRoom room, RemoteParticipant participant) {
    }

    public void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant) {
    }

    public void onMessage(MilatroRoom room, JSONObject jsonMessage, RemoteParticipant participant) {
    }

    public void onError(MilatroRoom room, MilatroError error) {
    }

    /**
     * listener and call.callListener are held separately. Track removals and media notifications
     * go to listener, while the VideoTrackListener of each subscribed track gets
     * call.callListener.
     */
    public RoomEventListener(MilatroClient client, MilatroVideoTrack track, MilatroCall2.MilatroCallListener listener, MilatroCall2 call) {
        this.client = client;
        this.track = track;
        this.listener = listener;
        this.call = call;
    }

    public void onConnected(MilatroRoom room) {
        this.client.scheduler.execute(new PublishAndSubscribeTask(this, room));
    }

    /**
     * The remote track's listener is set before the subscribe request is made.
     */
    public void onVideoTrackAdded(final MilatroRoom room, final MilatroVideoTrack remoteTrack) {
        this.client.scheduler.execute(new Runnable() {
            public final void run() {
                remoteTrack.setListener(new VideoTrackListener(client, remoteTrack, call, call.callListener));
                MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                options.audio(true);
                options.video(call.isVideoCall());
                options.screen(false);
                room.subscribe(remoteTrack, options, new SubscribeStatusListener());
            }
        });
    }

    public final void onVideoTrackRemoved(final MilatroRoom room, final MilatroVideoTrack remoteTrack) {
        this.client.scheduler.execute(new Runnable() {
            public final void run() {
                // Unsubscribes first and ignores the result, whichever branch follows.
                room.unsubscribe(remoteTrack, new EmptyStatusListener());

                // The call's own remote video track is only cleared, without notifying. Any other
                // removed track, or any at all while the call has none, is reported to the listener.
                if (call.remoteVideoTrack == null || !call.remoteVideoTrack.getId().equals(remoteTrack.getId())) {
                    if (listener != null) {
                        listener.onVideoTrackRemoved(remoteTrack);
                    }
                } else {
                    call.remoteVideoTrack = null;
                }
            }
        });
    }

    /**
     * Reports the track's current enabled flag for the notified media type: AUDIO sends
     * audioEnabled(), VIDEO sends videoEnabled(), and any other type sends nothing. Nothing is
     * sent while there is no listener.
     */
    public final void onVideoTrackNotification(final RemoteParticipant participant, final MilatroVideoTrack track, final MilatroVideoTrack.MediaType mediaType) {
        this.client.scheduler.execute(new Runnable() {
            public final void run() {
                if (listener != null) {
                    switch (mediaType) {
                        case AUDIO:
                            listener.onTrackMediaStateChange(participant.getId(), mediaType, track.audioEnabled());
                            return;
                        case VIDEO:
                            listener.onTrackMediaStateChange(participant.getId(), mediaType, track.videoEnabled());
                            return;
                        default:
                            return;
                    }
                }
            }
        });
    }
}
