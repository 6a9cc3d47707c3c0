/*
 * Removes a video track from a room when the server reports it gone. On the scheduler it parses
 * roomId and the track's serverId, finds the room in client.roomsByName, and scans
 * room.getAllTracks() for the first track whose getId() equals that serverId. The matching track
 * is dropped from room.tracks and from its owner's tracks, released, and then reported through
 * onVideoTrackRemoved.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import signaling.SignalingRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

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
        JSONObject trackJson = (JSONObject) request.get("track");
        String trackId = trackJson.getString("serverId");

        MilatroRoom room = client.roomsByName.get(roomId);
        if (room == null) {
          return;
        }

        // An unknown room or no matching track leaves everything unchanged.
        List<MilatroVideoTrack> tracks = room.getAllTracks();
        if (tracks.size() > 0) {
          for (int i = 0; i < tracks.size(); i++) {
            MilatroVideoTrack track = tracks.get(i);
            if (track.getId() != null) {
              if (track.getId().equals(trackId)) {
                // room.tracks is cleared under both the reported id and track.serverId.
                room.tracks.remove(trackId);
                room.tracks.remove(track.serverId);
                RemoteParticipant remoteParticipant = room.getRemoteParticipant(track.getUserId());
                if (remoteParticipant != null) {
                  remoteParticipant.tracks.remove(track.getId());
                }
                // The track is released before the listener call, so the listener receives a track
                // that is already released.
                track.release();
                MilatroRoomListener listener = room.listener;
                if (listener != null) {
                  listener.onVideoTrackRemoved(room, track);
                }

                // The scan stops at the first match, so only one track is removed per event.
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
