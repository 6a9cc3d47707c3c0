/*
 * Holds this client's id in a room, fixed at construction, and three permission flags that stay
 * false until set.
 */
package com.milatro.video;

/**
 * This client's user in a room, with the permissions the server granted on joining.
 */
public class LocalParticipant {
    public final String id;
    public boolean permissionControlRoom;
    public boolean permissionPublish;
    public boolean permissionSubscribe;

    public LocalParticipant(String userId) {
        this.id = userId;
    }

    public String getId() {
        return id;
    }
}
