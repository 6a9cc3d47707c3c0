/*
 * Records a remote participant joining a room and tells the room's listener. On the scheduler the
 * request is parsed, and roomId and the joining user's userId are read. A RemoteParticipant keyed
 * by userId is then put into that room's remoteParticipants before onParticipantConnected fires.
 * Rooms are looked up by roomId in client.roomsByName, and an unknown room drops the event.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import signaling.SignalingRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class RoomParticipantJoinHandler extends MessageHandler {

  @Override
  public void handle(MilatroClient client, SignalingRequest request) {
    client.scheduler.execute(new RoomParticipantJoinTask(request, client));
  }

  private static final class RoomParticipantJoinTask implements Runnable {

    private final SignalingRequest request;
    private final MilatroClient client;

    RoomParticipantJoinTask(SignalingRequest request, MilatroClient client) {
      this.request = request;
      this.client = client;
    }

    @Override
    public void run() {
      request.parse();

      try {
        String roomId = request.getString("roomId");
        JSONObject userJson = (JSONObject) request.get("user");
        String userId = userJson.getString("userId");

        // The participant object is built before the room check, so it is discarded when the room
        // is unknown.
        RemoteParticipant participant = new RemoteParticipant(userId);
        MilatroRoom room = client.roomsByName.get(roomId);
        if (room == null) {
          return;
        }

        // The participant is stored before the callback so the listener can already find it in the
        // room.
        room.remoteParticipants.put(userId, participant);
        MilatroRoomListener listener = room.listener;
        if (listener != null) {
          listener.onParticipantConnected(room, participant);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
