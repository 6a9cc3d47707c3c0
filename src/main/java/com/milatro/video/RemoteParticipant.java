/*
 * Pairs a user id with the tracks that user publishes.
 */
package com.milatro.video;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Another member of a room, with the tracks it publishes keyed by server id.
 */
public class RemoteParticipant {
    public final String id;
    /**
     * ConcurrentHashMap allows no null keys or values, so a track without a server id cannot be
     * stored here.
     */
    public ConcurrentHashMap<String, MilatroVideoTrack> tracks = new ConcurrentHashMap<>();

    public RemoteParticipant(String userId) {
        this.id = userId;
    }

    public String getId() {
        return id;
    }
}
