/*
 * Runs on the client's scheduler. It finds the room by roomId in client.roomsByName, reads the
 * leaving user's id from the user object, and takes that participant out of
 * room.remoteParticipants. Messages for rooms that are not found are dropped without reading the
 * user.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

import signaling.SignalingRequest;

/**
 * Takes a remote participant who left out of the room and tells the room's listener. When the
 * room itself was deleted, it also reports that the room is disconnected.
 */
public final class RoomParticipantLeaveResponse extends MessageHandler {
    @Override
    public final void handle(MilatroClient client, SignalingRequest request) {
        client.scheduler.execute(new RoomParticipantLeaveTask(request, client));
    }

    private static final class RoomParticipantLeaveTask implements Runnable {
        private final SignalingRequest request;
        private final MilatroClient client;

        RoomParticipantLeaveTask(SignalingRequest request, MilatroClient client) {
            this.request = request;
            this.client = client;
        }

        @Override
        public void run() {
            request.parse();
            try {
                String roomId = request.getString("roomId");
                String reason = request.optString("reason");

                // roomsByName is looked up here with the roomId field.
                MilatroRoom room = client.roomsByName.get(roomId);
                if (room != null) {
                    MilatroRoomListener roomListener = room.listener;
                    // user is read only once the room is known, so a missing user field throws
                    // only for known rooms.
                    JSONObject userJson = (JSONObject) request.get("user");
                    String userId = userJson.getString("userId");
                    RemoteParticipant remoteParticipant = room.remoteParticipants.remove(userId);

                    // An unknown or already removed user id yields null, so the listener hears of
                    // each departure at most once.
                    if (remoteParticipant != null && roomListener != null) {
                        roomListener.onParticipantDisconnected(room, remoteParticipant);
                    }

                    // ROOM_DELETED reports the room disconnected even when the user was not in
                    // remoteParticipants.
                    if (reason != null && reason.equals("ROOM_DELETED") && roomListener != null) {
                        roomListener.onDisconnected(room);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
