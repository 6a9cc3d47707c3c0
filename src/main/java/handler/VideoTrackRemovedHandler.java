package handler;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import signaling.SignalingRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the room track whose id equals the request's serverId. It removes the track from the room
 * and its owner, releases it, then reports onVideoTrackRemoved.
 */
public final class VideoTrackRemovedHandler extends MessageHandler {

  @Override
  public void handle(MilatroClient client, SignalingRequest request) {
    client.scheduler.execute(new VideoTrackRemovedTask(request, client));
  }

  private static final class VideoTrackRemovedTask implements Runnable {

    private final SignalingRequest request;
    private final MilatroClient client;

    VideoTrackRemovedTask(SignalingRequest request, MilatroClient client) {
      this.request = request;
      this.client = client;
    }

    @Override
    public void run() {
      request.parse();

      try {
        String roomId = request.optString("roomId");
        JSONObject trackDic = (JSONObject) request.get("track");
        String tracksId = trackDic.getString("serverId");

        MilatroRoom existRoom = client.roomsByName.get(roomId);
        if (existRoom == null) {
          return;
        }

        MilatroRoom myRoom = client.roomsByName.get(roomId);
        if (myRoom == null) {
          return;
        }

        // getAllTracks must return an ArrayList, or the cast throws ClassCastException.
        ArrayList<MilatroVideoTrack> tracks = (ArrayList<MilatroVideoTrack>) existRoom.getAllTracks();
        if (tracks.size() > 0) {
          for (int i = 0; i < tracks.size(); i++) {
            MilatroVideoTrack track = tracks.get(i);
            if (track.getId() != null) {
              if (track.getId().equals(tracksId)) {
                // Both the request id and the track's own serverId are removed from room.tracks,
                // covering either key.
                existRoom.tracks.remove(tracksId);
                existRoom.tracks.remove(track.serverId);
                RemoteParticipant remoteParticipant = myRoom.getRemoteParticipant(track.getUserId());
                if (remoteParticipant != null) {
                  // A track whose owner is no longer a participant is still removed from the room.
                  remoteParticipant.tracks.remove(track.getId());
                }
                // Released before the listener runs, so the listener receives an already released
                // track.
                track.release();
                MilatroRoomListener listener = myRoom.listener;
                if (listener != null) {
                  listener.onVideoTrackRemoved(myRoom, track);
                }

                // Only the first matching track is removed.
                break;
              }
            }
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
