/*
 * Delivers a message sent within a room to that room's listener. run parses the request and reads
 * the room id, the message JSON and the sender. It then finds the MilatroRoom in the client's
 * roomsByName map and calls onMessage with the room, the raw message and a RemoteParticipant for
 * the sender.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import signaling.SignalingRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class RoomMessageTask implements Runnable {

    private final SignalingRequest request;
    private final MilatroClient client;

    RoomMessageTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public void run() {
        // The request is parsed before any getter reads from it.
        request.parse();

        try {
            String roomId = request.getString("roomId");
            JSONObject jsonMessage = (JSONObject) request.get("msg");
            JSONObject jsonFromUser = (JSONObject) request.get("fromUser");
            String userId = jsonFromUser.getString("userId");
            // Only the userId from fromUser is used to build the sender, and a new
            // RemoteParticipant is created for each message.
            RemoteParticipant partner = new RemoteParticipant(userId);
            MilatroRoom room = client.roomsByName.get(roomId);
            // A message for a room that is not in roomsByName, or for a room without a listener,
            // is dropped without any callback.
            if (room != null) {
                MilatroRoomListener listener = room.listener;
                if (listener != null) {
                    listener.onMessage(room, jsonMessage, partner);
                }
            }
        } catch (JSONException e) {
            // A malformed payload is only printed, and no listener is called.
            e.printStackTrace();
        }
    }
}
