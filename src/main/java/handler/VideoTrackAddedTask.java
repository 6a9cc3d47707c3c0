/*
 * Adds a remote video track to a joined room when the server announces it. The room is looked up
 * by roomId in client.roomsByName. If that room already lists a local track with the same server
 * id, the notification is ignored. Otherwise a MilatroVideoTrack is built from the "track" object,
 * stored in the room and in its publisher's RemoteParticipant, and passed to the room listener.
 * Runs on client.scheduler after parse().
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import signaling.SignalingRequest;

public final class VideoTrackAddedTask implements Runnable {
    private final SignalingRequest request;
    private final MilatroClient client;

    public VideoTrackAddedTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public void run() {
        request.parse();
        try {
            String roomId = request.getString("roomId");
            JSONObject jsonTrack =
                    (JSONObject) request.get("track");
            String trackId = jsonTrack.getString("serverId");
            MilatroRoom room = client.roomsByName.get(roomId);
            // Notifications for rooms not found in client.roomsByName are dropped.
            if (room == null)
                return;
            MilatroRoom realRoom = client.roomsByName.get(roomId);
            if (realRoom != null) {
                boolean isAdded = false;
                // A match counts only if the listed track is local and has the same id. A remote
                // track with that id does not stop a second track from being created.
                List<MilatroVideoTrack> tracks = room.getAllTracks();
                if (tracks.size() > 0) {
                    for (int i = 0; i < tracks.size(); i++) {
                        MilatroVideoTrack track = tracks.get(i);
                        if (track.getId() != null && track.getId().equals(trackId) && track.isLocal()) {
                            isAdded = true;
                            break;
                        }
                    }
                }

                if (!isAdded) {
                    MilatroVideoTrack videoTrack =
                            new MilatroVideoTrack();
                    videoTrack.client = client;
                    videoTrack.serverId = trackId;
                    // getBoolean and getString throw if these keys are absent. Because the throw
                    // comes before the put below, a malformed announcement adds nothing.
                    videoTrack.audio = jsonTrack.getBoolean("audio");
                    videoTrack.video = jsonTrack.getBoolean("video");
                    videoTrack.screen = jsonTrack.getBoolean("screen");
                    videoTrack.player = jsonTrack.optBoolean("isPlayer", false);
                    videoTrack.userPublish = jsonTrack.getString("userPublish");
                    videoTrack.roomId = roomId;
                    if (videoTrack.player)
                        videoTrack.trackType = MilatroVideoTrack.TrackType.PLAYER;
                    // Assigned after the player check, so a track that is both a player and a
                    // screen capture ends up as SCREEN.
                    if (videoTrack.isScreenCapture())
                        videoTrack.trackType = MilatroVideoTrack.TrackType.SCREEN;
                    // Keyed by the server id. A second announcement for a remote track replaces
                    // the earlier object in the room map.
                    room.tracks.put(trackId, videoTrack);
                    RemoteParticipant participant =
                            realRoom.getRemoteParticipant(videoTrack.getUserId());
                    // If the publisher is not yet known as a remote participant, the track is
                    // stored in the room only and still reported to the listener.
                    if (participant != null)
                        participant.tracks.put(videoTrack.getId(), videoTrack);
                    MilatroRoomListener roomListener =
                            realRoom.listener;
                    if (roomListener != null) {
                        roomListener.onVideoTrackAdded(realRoom, videoTrack);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
