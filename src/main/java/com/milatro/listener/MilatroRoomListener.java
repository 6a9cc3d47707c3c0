/*
 * Callbacks for one video room: joining and leaving, other participants arriving and going, room
 * messages, errors, and tracks being added, removed or having their audio or video toggled. Every
 * method is abstract, so an implementer must provide all nine.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import org.json.JSONObject;

/**
 * Events of a video room.
 */
public interface MilatroRoomListener {

    void onConnected(MilatroRoom room);

    void onDisconnected(MilatroRoom room);

    void onParticipantConnected(MilatroRoom room, RemoteParticipant participant);

    void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant);

    void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant participant);

    void onError(MilatroRoom room, MilatroError error);

    void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track);

    void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track);

    /**
     * Unlike the other methods it carries no room; mediaType says whether the track's audio or its
     * video changed.
     */
    void onVideoTrackNotification(RemoteParticipant participant, MilatroVideoTrack track, MilatroVideoTrack.MediaType mediaType);
}
