/*
 * Applies a track media notification on the client's scheduler thread. The request body is parsed,
 * its room and track ids are looked up in the client's rooms, the track's audio or video flag is
 * set, and then the room listener is called with the participant that owns the track.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import signaling.SignalingRequest;

import org.json.JSONException;

/**
 * Another member turned the audio or video of a published track on or off: the track's flag is
 * updated, then the room listener hears of it.
 */
public final class TrackNotificationHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SignalingRequest request) {
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                // The body must be parsed before any getter, because the getters read only the
                // parsed json.
                request.parse();
                try {
                    String roomId = request.getString("roomId");
                    String serverTrackId = request.getString("serverTrackId");
                    int mediaType = request.getInt("mediaType");
                    boolean enable = request.getBoolean("enable");
                    // An unknown room or track ends the task quietly, with no flag changed and no
                    // callback.
                    MilatroRoom room = client.roomsByName.get(roomId);
                    if (room == null) {
                        return;
                    }
                    MilatroVideoTrack track = room.tracks.get(serverTrackId);
                    if (track == null) {
                        return;
                    }
                    // Any mediaType other than VIDEO's value counts as audio. For example, a value
                    // that matches neither type still sets track.audio.
                    MilatroVideoTrack.MediaType type = MilatroVideoTrack.MediaType.AUDIO;
                    if (mediaType == MilatroVideoTrack.MediaType.VIDEO.getValue()) {
                        type = MilatroVideoTrack.MediaType.VIDEO;
                        track.video = enable;
                    } else {
                        track.audio = enable;
                    }
                    RemoteParticipant participant = room.getRemoteParticipant(track.getUserId());
                    // A user who is not in the room's participant list still gets a fresh
                    // RemoteParticipant, so the listener never receives null.
                    if (participant == null) {
                        participant = new RemoteParticipant(track.getUserId());
                    }
                    MilatroRoomListener listener = room.listener;
                    if (listener != null) {
                        listener.onVideoTrackNotification(participant, track, type);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
