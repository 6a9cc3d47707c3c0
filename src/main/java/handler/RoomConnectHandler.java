/*
 * Completes a room connect once the server replies. On the client scheduler it takes the pending
 * MilatroRoom out of roomsById by requestId. On success it fills in the room id, state, recording
 * flag and local participant permissions, and builds tracks and remote participants from the
 * tracks and users arrays. It then indexes the room in roomsByName and calls onConnected, while a
 * nonzero r is reported through onError instead.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.LocalParticipant;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import signaling.SignalingRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoomConnectHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SignalingRequest signalingRequest) {
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                signalingRequest.parse();
                try {
                    int r = signalingRequest.getInt("r");
                    final int requestId = signalingRequest.getInt("requestId");
                    // roomsById is static, so pending connects are shared by all MilatroClient
                    // instances.
                    final MilatroRoom room = MilatroClient.roomsById.get(requestId);
                    // Unknown request ids, including repeats of a reply already handled, are
                    // ignored.
                    if (room == null) {
                        return;
                    }
                    // The pending entry is removed before r is checked, so each request id is
                    // handled at most once, whatever the outcome.
                    MilatroClient.roomsById.remove(requestId);
                    MilatroRoomListener roomListener = room.listener;
                    if (r == 0) {
                        String roomId = signalingRequest.getString("roomId");
                        boolean permissionControlRoom = signalingRequest.getBoolean("permissionControlRoom");
                        boolean permissionPublish = signalingRequest.getBoolean("permissionPublish");
                        boolean permissionSubscribe = signalingRequest.getBoolean("permissionSubscribe");
                        boolean recorded = signalingRequest.getBoolean("record");
                        JSONArray usersJsonArr =
                                signalingRequest.optJSONArray("users");
                        JSONArray tracksJsonArr =
                                signalingRequest.optJSONArray("tracks");
                        room.roomId = roomId;
                        room.state = MilatroRoom.State.CONNECTED;
                        room.recorded = recorded;
                        LocalParticipant localParticipant = new LocalParticipant(client.getUserId());
                        localParticipant.permissionControlRoom = permissionControlRoom;
                        localParticipant.permissionPublish = permissionPublish;
                        localParticipant.permissionSubscribe = permissionSubscribe;
                        room.localParticipant = localParticipant;
                        // trackMap groups the parsed tracks by getUserId so they can be handed to
                        // participants in the users loop below.
                        Map<String, List<MilatroVideoTrack>> trackMap = new HashMap<>();
                        // A missing tracks array leaves the room with no tracks; a missing users
                        // array likewise leaves it with no remote participants.
                        if (tracksJsonArr != null) {
                            for (int i = 0; i < tracksJsonArr.length(); i++) {
                                JSONObject trackJson = tracksJsonArr.getJSONObject(i);
                                MilatroVideoTrack track = new MilatroVideoTrack();
                                track.client = client;
                                track.serverId = trackJson.getString("serverId");
                                track.audio = trackJson.getBoolean("audio");
                                track.video = trackJson.getBoolean("video");
                                track.screen = trackJson.getBoolean("screen");
                                // isPlayer is optional and defaults to false, while the other
                                // track fields must be present or parsing stops with a
                                // JSONException.
                                track.player = trackJson.optBoolean("isPlayer", false);
                                track.userPublish = trackJson.getString("userPublish");
                                track.roomId = roomId;
                                if (track.player) {
                                    track.trackType = MilatroVideoTrack.TrackType.PLAYER;
                                }
                                // The screen check runs after the player check, so a track that is
                                // both ends up as SCREEN. A track that is neither keeps whatever
                                // trackType MilatroVideoTrack starts with.
                                if (track.isScreenCapture()) {
                                    track.trackType = MilatroVideoTrack.TrackType.SCREEN;
                                }
                                // Every track goes into room.tracks, whether or not its user
                                // appears in the users array.
                                room.tracks.put(track.getId(), track);
                                List<MilatroVideoTrack> tracks = trackMap.get(track.getUserId());
                                if (tracks == null) {
                                    tracks = new ArrayList<>();
                                    trackMap.put(track.getUserId(), tracks);
                                }
                                tracks.add(track);
                            }
                        }
                        if (usersJsonArr != null) {
                            for (int i = 0; i < usersJsonArr.length(); i++) {
                                JSONObject userJson = usersJsonArr.getJSONObject(i);
                                String userId = userJson.getString("userId");
                                // A user with no tracks still becomes a participant, with no
                                // tracks added.
                                RemoteParticipant remoteParticipant = new RemoteParticipant(userId);
                                List<MilatroVideoTrack> tracks = trackMap.get(userId);
                                if (tracks != null && tracks.size() > 0) {
                                    for (int j = 0; j < tracks.size(); j++) {
                                        MilatroVideoTrack track = tracks.get(j);
                                        remoteParticipant.tracks.put(track.getId(), track);
                                    }
                                }
                                room.remoteParticipants.put(userId, remoteParticipant);
                            }
                        }
                        // roomsByName is keyed by the server's roomId, and entries are added only
                        // on success.
                        client.roomsByName.put(roomId, room);
                        if (roomListener != null) {
                            roomListener.onConnected(room);
                        }
                    } else {
                        if (roomListener != null) {
                            // Failures get a fixed message with the server's code; for example, r
                            // 2 gives MilatroError(2, "Failed to connect the room").
                            roomListener.onError(room, new MilatroError(r, "Failed to connect the room"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
