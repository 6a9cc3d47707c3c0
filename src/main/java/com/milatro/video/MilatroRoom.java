/*
 * Keeps the client-side state of one video room and turns room actions into signaling requests.
 * That state is the local participant, remote participants keyed by user id, and tracks keyed by
 * local peer-connection id. Each action method takes a fresh request id by incrementing the shared
 * CallState.requestCounter under CallState.lock. It then stores the optional StatusListener in
 * CallState.listeners under that id, builds a SignalingRequest of the matching RequestType and
 * enqueues it on the client's PacketSender. The methods return as soon as the request is queued.
 * Publishing also stores the track in client.videoTracksById under the request id and in this
 * room's tracks map.
 */
package com.milatro.video;

import callbacks.ParamSetter;
import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;
import app.connection.PacketSender;
import app.media.CallState;
import signaling.RequestType;
import signaling.SignalingRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MilatroRoom {
    public MilatroClient client;
    public String roomId;
    public LocalParticipant localParticipant;
    /**
     * Keyed by RemoteParticipant.getId(); a concurrent map, so callers on other threads can read
     * and add entries.
     */
    public ConcurrentHashMap<String, RemoteParticipant> remoteParticipants = new ConcurrentHashMap<>();
    /**
     * Keyed by localPcId, which only the publish methods set and insert here.
     */
    public ConcurrentHashMap<String, MilatroVideoTrack> tracks = new ConcurrentHashMap<>();
    public MilatroRoomListener listener;
    /**
     * Set to DISCONNECTED by the constructor; no method in this class changes it afterwards.
     */
    public State state;
    public boolean recorded;

    public MilatroRoom(MilatroClient client) {
        this.client = client;
        this.state = State.DISCONNECTED;
    }

    public String getId() {
        return roomId;
    }

    public boolean isRecorded() {
        return recorded;
    }

    public State getState() {
        return state;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        // Returns a new list each call, so the caller can change it without touching the map.
        return new ArrayList<>(remoteParticipants.values());
    }

    public final RemoteParticipant getRemoteParticipant(String userId) {
        return remoteParticipants.get(userId);
    }

    public void addRemoteParticipant(RemoteParticipant remoteParticipant) {
        // A participant with an id already present replaces the earlier entry.
        remoteParticipants.put(remoteParticipant.getId(), remoteParticipant);
    }

    public void setListener(MilatroRoomListener listener) {
        this.listener = listener;
    }

    public final List<MilatroVideoTrack> getAllTracks() {
        return new ArrayList<>(tracks.values());
    }

    public final List<MilatroVideoTrack> getRemoteTracks() {
        List<MilatroVideoTrack> allTracks = getAllTracks();
        // Walks backwards so that removing index i never shifts an element not yet checked. For
        // [local, remote, local], i=2 removes, i=1 keeps and i=0 removes, leaving [remote].
        for (int i = allTracks.size() - 1; i >= 0; i--) {
            if (allTracks.get(i).isLocal()) {
                allTracks.remove(i);
            }
        }
        return allTracks;
    }

    public void publish(MilatroVideoTrack track, StatusListener listener) {
        track.client = this.client;
        // The id is the device id plus the current milliseconds. It is distinct only between
        // publishes at least one millisecond apart; a repeat in the same millisecond overwrites
        // the entry in tracks.
        track.localPcId = client.deviceId + "-" + System.currentTimeMillis();
        int requestId;
        // The increment is locked so that concurrent requests never share an id. Pre-increment
        // makes the first id one above the counter's starting value.
        synchronized (CallState.lock) {
            requestId = ++CallState.requestCounter;
        }
        // A null listener just skips registration; the request is still sent.
        if (listener != null) {
            CallState.listeners.put(requestId, listener);
        }
        // The track is recorded under both ids before sending, so it is already registered when
        // the request goes out.
        client.videoTracksById.put(requestId, track);
        tracks.put(track.localPcId, track);
        SignalingRequest request = new SignalingRequest(RequestType.VIDEO_PUBLISH_TRACK);
        ParamSetter.fillParams(requestId, request, "requestId", "roomId", this.roomId);
        request.put("localPcId", track.localPcId);
        request.put("audio", track.audioEnabled());
        request.put("video", track.videoEnabled());
        request.put("screen", track.isScreenCapture());
        PacketSender sender = this.client.packetSender;
        // With no sender the request is dropped silently, while the listener and the track stay
        // registered.
        if (sender != null) {
            sender.enqueue(request);
        }
    }

    /**
     * Same as the other publish, except that the audio, video and screen flags come from options.
     * Here options must not be null.
     */
    public void publish(MilatroVideoTrack track, MilatroVideoTrack.Options options, StatusListener listener) {
        track.client = this.client;
        track.localPcId = client.deviceId + "-" + System.currentTimeMillis();
        int requestId;
        synchronized (CallState.lock) {
            requestId = ++CallState.requestCounter;
        }
        if (listener != null) {
            CallState.listeners.put(requestId, listener);
        }
        client.videoTracksById.put(requestId, track);
        tracks.put(track.localPcId, track);
        SignalingRequest request = new SignalingRequest(RequestType.VIDEO_PUBLISH_TRACK);
        ParamSetter.fillParams(requestId, request, "requestId", "roomId", roomId);
        request.put("localPcId", track.localPcId);
        request.put("audio", options.audioEnabled());
        request.put("video", options.videoEnabled());
        request.put("screen", options.isScreenCapture());
        PacketSender sender = client.packetSender;
        if (sender != null) {
            sender.enqueue(request);
        }
    }

    public void unpublish(MilatroVideoTrack track, StatusListener listener) {
        int requestId;
        synchronized (CallState.lock) {
            requestId = ++CallState.requestCounter;
        }
        if (listener != null) {
            CallState.listeners.put(requestId, listener);
        }
        SignalingRequest request = new SignalingRequest(RequestType.VIDEO_UNPUBLISH_TRACK);
        ParamSetter.fillParams(requestId, request, "requestId", "roomId", this.roomId);
        // Unpublishing names the track by its server id and leaves tracks and
        // client.videoTracksById unchanged.
        request.put("serverTrackId", track.getId());
        PacketSender sender = this.client.packetSender;
        if (sender != null) {
            sender.enqueue(request);
        }
    }

    public void subscribe(MilatroVideoTrack track, MilatroVideoTrack.Options options, StatusListener listener) {
        // Defaults used when options is null: audio on, video and screen capture off.
        boolean audioEnabled = true, videoEnabled = false, screenCapture = false;
        if (options != null) {
            audioEnabled = options.audioEnabled();
            videoEnabled = options.videoEnabled();
            screenCapture = options.isScreenCapture();
        }
        // The chosen flags are written onto the track itself before the request is sent.
        track.audioEnabled = audioEnabled;
        track.videoEnabled = videoEnabled;
        track.screenCapture = screenCapture;
        // Unlike publish, the track id is part of this id, so subscribes to different tracks in
        // the same millisecond still differ.
        track.localPcId = client.deviceId + "-" + track.getId() + "-" + System.currentTimeMillis();
        int requestId;
        synchronized (CallState.lock) {
            requestId = ++CallState.requestCounter;
        }
        if (listener != null) {
            CallState.listeners.put(requestId, listener);
        }
        SignalingRequest request = new SignalingRequest(RequestType.VIDEO_SUBSCRIBE_TRACK);
        request.put("requestId", requestId);
        request.put("roomId", roomId);
        request.put("subscribeTrackId", track.getId());
        request.put("localPcId", track.localPcId);
        PacketSender sender = client.packetSender;
        if (sender != null) {
            sender.enqueue(request);
        }
    }

    public void unsubscribe(MilatroVideoTrack track, StatusListener listener) {
        int requestId;
        synchronized (CallState.lock) {
            requestId = ++CallState.requestCounter;
        }
        if (listener != null) {
            CallState.listeners.put(requestId, listener);
        }
        SignalingRequest request = new SignalingRequest(RequestType.VIDEO_UNSUBSCRIBE_TRACK);
        request.put("requestId", requestId);
        request.put("roomId", roomId);
        request.put("serverTrackId", track.getId());
        // Unsubscribe needs the server peer-connection id as well as the track id.
        request.put("serverPcId", track.serverPcId);
        PacketSender sender = client.packetSender;
        if (sender != null) {
            sender.enqueue(request);
        }
    }

    public void leave(boolean allClients, StatusListener listener) {
        int requestId;
        synchronized (CallState.lock) {
            requestId = ++CallState.requestCounter;
        }
        if (listener != null) {
            CallState.listeners.put(requestId, listener);
        }
        SignalingRequest request = new SignalingRequest(RequestType.VIDEO_LEFT_ROOM);
        request.put("requestId", requestId);
        request.put("roomId", this.roomId);
        // The allClients flag is sent under the key allMilatroClient. This method does not change
        // state or clear the participant and track maps.
        request.put("allMilatroClient", allClients);
        PacketSender sender = this.client.packetSender;
        if (sender != null) {
            sender.enqueue(request);
        }
    }

    public void sendMessage(JSONObject data, StatusListener listener) {
        int requestId;
        synchronized (CallState.lock) {
            requestId = ++CallState.requestCounter;
        }
        if (listener != null) {
            CallState.listeners.put(requestId, listener);
        }
        SignalingRequest request = new SignalingRequest(RequestType.VIDEO_ROOM_SEND_MSG);
        ParamSetter.fillParams(requestId, request, "requestId", "roomId", this.roomId);
        // The JSON object is put into the request as given.
        request.put("msg", data);
        PacketSender sender = this.client.packetSender;
        if (sender != null) {
            sender.enqueue(request);
        }
    }

    /**
     * An enum that represents room state:
     * 0. CONNECTING
     * 1. CONNECTED
     * 2. RECONNECTING
     * 3. DISCONNECTED
     */
    public enum State {
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED
    }
}
