// Stand-in for the room part of the signaling and HTTP servers (not the real ones); see the class comment.
package stubs.server;

import static stubs.server.SignalingServer.json;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import signaling.RequestType;

/**
 * Stand-in: the room part of the stand-in signaling and HTTP servers (not the real server).
 * It issues room tokens (GET /v1/room/create -> {roomId, roomToken}), keeps each room's members
 * and published tracks, and plays the media server: it answers every track offer itself with an
 * answer built from the offer and sends one host candidate back (no media flows). Room events go
 * to the other members. Room calls: VIDEO_ROOM_MAKE_CALL makes a room and its token and invites
 * every connection of the callee; call states, the end and the cancel reach the other party.
 */
final class RoomArea {

    static final class Room {
        final String id = UUID.randomUUID().toString();
        final List<SignalingServer.Conn> members = new CopyOnWriteArrayList<>();
        final Map<String, JSONObject> tracks = new ConcurrentHashMap<>();
        final Map<String, SignalingServer.Conn> publishers = new ConcurrentHashMap<>();
    }

    /** A room call: the caller's connection, the callee and the device that answered. */
    static final class RoomCall {
        final String id = UUID.randomUUID().toString();
        SignalingServer.Conn caller;
        String callee;
        Room room;
        String roomToken;
        volatile SignalingServer.Conn answered;
    }

    static void install(SignalingServer s, ApiServer http) {
        Map<String, Room> rooms = new ConcurrentHashMap<>();
        Map<String, Room> roomTokens = new ConcurrentHashMap<>();
        // serverPcId -> the track a peer connection publishes or receives
        Map<String, JSONObject> pcs = new ConcurrentHashMap<>();
        Set<String> publishPcs = ConcurrentHashMap.newKeySet();
        Map<String, RoomCall> calls = new ConcurrentHashMap<>();

        http.route("/v1/room/create", ex -> {
            Room room = new Room();
            rooms.put(room.id, room);
            ApiServer.reply(ex, 200, json("r", 0, "roomId", room.id, "roomToken", token(roomTokens, room)));
        });
        s.on(RequestType.VIDEO_ENDPOINT_JOIN_ROOM, (c, b) -> {
            Room room = roomTokens.get(b.optString("roomToken"));
            if (room == null) {
                c.reply(RequestType.VIDEO_ENDPOINT_JOIN_ROOM, b, 1, json("message", "Invalid room token"));
                return;
            }
            JSONArray users = new JSONArray();
            for (SignalingServer.Conn m : room.members) {
                if (m != c && !contains(users, m.userId)) {
                    users.put(json("userId", m.userId));
                }
            }
            JSONArray tracks = new JSONArray();
            for (JSONObject t : room.tracks.values()) {
                tracks.put(t);
            }
            others(room, c, RequestType.VIDEO_ROOM_JOINED_FROM_SERVER, json("roomId", room.id, "user", json("userId", c.userId)));
            if (!room.members.contains(c)) {
                room.members.add(c);
            }
            c.reply(RequestType.VIDEO_ENDPOINT_JOIN_ROOM, b, 0, json("roomId", room.id, "permissionControlRoom", true,
                    "permissionPublish", true, "permissionSubscribe", true, "record", false, "users", users, "tracks", tracks));
        });
        s.on(RequestType.VIDEO_PUBLISH_TRACK, (c, b) -> {
            Room room = rooms.get(b.optString("roomId"));
            if (room == null || !room.members.contains(c)) {
                c.reply(RequestType.VIDEO_PUBLISH_TRACK, b, 1, json("message", "Not in the room"));
                return;
            }
            JSONObject track = json("serverId", UUID.randomUUID().toString(), "audio", b.optBoolean("audio"),
                    "video", b.optBoolean("video"), "screen", b.optBoolean("screen"), "userPublish", c.userId);
            String serverPcId = UUID.randomUUID().toString();
            room.tracks.put(track.getString("serverId"), track);
            room.publishers.put(track.getString("serverId"), c);
            pcs.put(serverPcId, track);
            publishPcs.add(serverPcId);
            c.reply(RequestType.VIDEO_PUBLISH_TRACK, b, 0, json("serverTrackId", track.getString("serverId"),
                    "roomId", room.id, "serverPcId", serverPcId));
            others(room, c, RequestType.VIDEO_TRACK_ADDED_FROM_SERVER, json("roomId", room.id, "track", track));
        });
        s.on(RequestType.VIDEO_ENDPOINT_SDP, (c, b) -> {
            JSONObject track = pcs.get(b.optString("serverPcId"));
            if (track == null) {
                return;
            }
            String answer = answer(b.getJSONObject("data").getString("sdp"), publishPcs.contains(b.getString("serverPcId")), track);
            c.send(RequestType.VIDEO_ENDPOINT_SDP_FROM_SERVER, json("localTrackId", b.getString("localTrackId"),
                    "roomId", b.getString("roomId"), "serverPeerConnectionId", b.getString("serverPcId"),
                    "data", json("type", "answer", "sdp", answer)));
            c.send(RequestType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER, json("localTrackId", b.getString("localTrackId"),
                    "roomId", b.getString("roomId"), "data", json("sdpMid", "0", "sdpMLineIndex", 0,
                            "candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + s.port() + " typ host").toString()));
        });
        // The client's candidates need no answer: the stand-in sends no media.
        s.on(RequestType.VIDEO_ENDPOINT_CANDIDATE, (c, b) -> { });
        s.on(RequestType.VIDEO_SUBSCRIBE_TRACK, (c, b) -> {
            Room room = rooms.get(b.optString("roomId"));
            JSONObject track = room == null || !room.members.contains(c) ? null : room.tracks.get(b.optString("subscribeTrackId"));
            if (track == null) {
                c.reply(RequestType.VIDEO_SUBSCRIBE_TRACK, b, 1, json("message", "No such track in the room"));
                return;
            }
            String serverPcId = UUID.randomUUID().toString();
            pcs.put(serverPcId, track);
            c.reply(RequestType.VIDEO_SUBSCRIBE_TRACK, b, 0, json("serverTrackId", track.getString("serverId"),
                    "serverPcId", serverPcId, "roomId", room.id));
        });
        s.on(RequestType.VIDEO_UNSUBSCRIBE_TRACK, (c, b) -> {
            boolean known = pcs.remove(b.optString("serverPcId")) != null;
            c.reply(RequestType.VIDEO_UNSUBSCRIBE_TRACK, b, known ? 0 : 1, known ? null : json("message", "Not subscribed"));
        });
        s.on(RequestType.VIDEO_UNPUBLISH_TRACK, (c, b) -> {
            Room room = rooms.get(b.optString("roomId"));
            String id = b.optString("serverTrackId");
            if (room == null || room.publishers.get(id) != c) {
                c.reply(RequestType.VIDEO_UNPUBLISH_TRACK, b, 1, json("message", "Not your track"));
                return;
            }
            c.reply(RequestType.VIDEO_UNPUBLISH_TRACK, b, 0, null);
            unpublish(room, id);
        });
        s.on(RequestType.VIDEO_LEFT_ROOM, (c, b) -> {
            Room room = rooms.get(b.optString("roomId"));
            if (room == null || !room.members.contains(c)) {
                c.reply(RequestType.VIDEO_LEFT_ROOM, b, 1, null);
                return;
            }
            c.reply(RequestType.VIDEO_LEFT_ROOM, b, 0, null);
            for (SignalingServer.Conn m : room.members) {
                if (m == c || b.optBoolean("allMilatroClient") && m.userId.equals(c.userId)) {
                    leave(rooms, room, m);
                }
            }
        });
        s.on(RequestType.VIDEO_ROOM_SEND_MSG, (c, b) -> {
            Room room = rooms.get(b.optString("roomId"));
            if (room == null || !room.members.contains(c)) {
                c.reply(RequestType.VIDEO_ROOM_SEND_MSG, b, 1, json("message", "Not in the room"));
                return;
            }
            c.reply(RequestType.VIDEO_ROOM_SEND_MSG, b, 0, null);
            others(room, c, RequestType.VIDEO_ROOM_MSG_FROM_SERVER, json("roomId", room.id, "msg", b.getJSONObject("msg"),
                    "fromUser", json("userId", c.userId)));
        });
        s.on(RequestType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO, (c, b) -> {
            Room room = rooms.get(b.optString("roomId"));
            String id = b.optString("serverTrackId");
            if (room == null || room.publishers.get(id) != c) {
                c.reply(RequestType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO, b, 1, json("msg", "Not your track"));
                return;
            }
            room.tracks.get(id).put(b.getInt("mediaType") == 0 ? "audio" : "video", b.getBoolean("enable"));
            c.reply(RequestType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO, b, 0, json("roomId", room.id));
            others(room, c, RequestType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO_NOTIFICATION, json("roomId", room.id,
                    "serverTrackId", id, "mediaType", b.getInt("mediaType"), "enable", b.getBoolean("enable")));
        });

        s.on(RequestType.VIDEO_ROOM_MAKE_CALL, (c, b) -> {
            String to = b.optString("toNumber");
            if (s.connsOf(to).isEmpty()) {
                c.reply(RequestType.VIDEO_ROOM_MAKE_CALL, b, 3, json("message", "The callee is not online"));
                return;
            }
            RoomCall call = new RoomCall();
            call.caller = c;
            call.callee = to;
            call.room = new Room();
            rooms.put(call.room.id, call.room);
            call.roomToken = token(roomTokens, call.room);
            calls.put(call.id, call);
            c.reply(RequestType.VIDEO_ROOM_MAKE_CALL, b, 0, json("callId", call.id, "roomId", call.room.id, "roomToken", call.roomToken));
            s.pushToUser(to, RequestType.VIDEO_ROOM_CALL_INVITE, json("callId", call.id, "fromNumber", b.optString("fromNumber"),
                    "toNumber", to, "video", b.optBoolean("video"), "roomId", call.room.id, "roomToken", call.roomToken));
        });
        s.on(RequestType.VIDEO_ROOM_CALL_STATE, (c, b) -> {
            RoomCall call = calls.get(b.optString("callId"));
            int code = b.getInt("code");
            if (call == null || !call.callee.equals(c.userId)) {
                c.reply(RequestType.VIDEO_ROOM_CALL_STATE, b, 1, null);
                return;
            }
            if (call.answered != null && call.answered != c) {
                c.reply(RequestType.VIDEO_ROOM_CALL_STATE, b, 2, null);
                return;
            }
            if (code == 200) {
                call.answered = c;
            } else if (code >= 400) {
                calls.remove(call.id);
            }
            c.reply(RequestType.VIDEO_ROOM_CALL_STATE, b, 0, null);
            call.caller.send(RequestType.VIDEO_ROOM_CALL_STATE_FROM_SERVER, json("callId", call.id, "code", code));
            JSONObject other = json("type", "CALL2_STATE", "data", json("callId", call.id, "code", code));
            for (SignalingServer.Conn d : s.connsOf(c.userId)) {
                if (d != c) {
                    d.send(RequestType.MSG_FROM_OTHER_DEVICE, other);
                }
            }
        });
        s.on(RequestType.VIDEO_ROOM_END_CALL, (c, b) -> {
            RoomCall call = calls.remove(b.optString("callId"));
            if (call == null) {
                c.reply(RequestType.VIDEO_ROOM_END_CALL, b, 1, null);
                return;
            }
            c.reply(RequestType.VIDEO_ROOM_END_CALL, b, 0, null);
            if (c == call.caller && call.answered == null) {
                s.pushToUser(call.callee, RequestType.VIDEO_ROOM_CALL_INVITE_CANCEL, json("roomId", call.room.id, "callId", call.id));
            } else {
                (c == call.caller ? call.answered : call.caller).send(RequestType.VIDEO_ROOM_END_CALL_FROM_SERVER, json("callId", call.id));
            }
            // The client that hangs up does not leave the room itself.
            if (call.room.members.contains(c)) {
                leave(rooms, call.room, c);
            }
        });
        // CALL_INFO of a room call goes to the other party; other calls stay with the call area.
        SignalingServer.Handler callInfo = s.handler(RequestType.CALL_INFO);
        s.on(RequestType.CALL_INFO, (c, b) -> {
            RoomCall call = calls.get(b.optString("callId"));
            if (call == null) {
                callInfo.handle(c, b);
                return;
            }
            SignalingServer.Conn to = c == call.caller ? call.answered : call.caller;
            c.reply(RequestType.CALL_INFO, b, to == null ? 1 : 0, null);
            if (to != null) {
                to.send(RequestType.CALL_INFO_FROM_SERVER, json("callId", call.id, "info", b.getJSONObject("info")));
            }
        });
    }

    private static String token(Map<String, Room> roomTokens, Room room) {
        String token = UUID.randomUUID().toString();
        roomTokens.put(token, room);
        return token;
    }

    private static boolean contains(JSONArray users, String userId) {
        for (int i = 0; i < users.length(); i++) {
            if (userId.equals(users.optJSONObject(i).optString("userId"))) {
                return true;
            }
        }
        return false;
    }

    private static void others(Room room, SignalingServer.Conn c, RequestType type, JSONObject body) {
        for (SignalingServer.Conn m : room.members) {
            if (m != c) {
                m.send(type, body);
            }
        }
    }

    private static void unpublish(Room room, String id) {
        room.tracks.remove(id);
        SignalingServer.Conn publisher = room.publishers.remove(id);
        others(room, publisher, RequestType.VIDEO_TRACK_REMOVED_FROM_SERVER, json("roomId", room.id, "track", json("serverId", id)));
    }

    /** m leaves: its tracks are removed, the others are told; an empty room is deleted. */
    private static void leave(Map<String, Room> rooms, Room room, SignalingServer.Conn m) {
        room.members.remove(m);
        for (Map.Entry<String, SignalingServer.Conn> e : room.publishers.entrySet()) {
            if (e.getValue() == m) {
                unpublish(room, e.getKey());
            }
        }
        others(room, m, RequestType.VIDEO_ROOM_LEFT_FROM_SERVER, json("roomId", room.id, "user", json("userId", m.userId)));
        if (room.members.isEmpty()) {
            rooms.remove(room.id);
        }
    }

    /**
     * The media server's answer to a track's offer: each offered m-section is accepted (a
     * subscription only gets the media the track publishes), the DTLS role is taken and the
     * direction mirrored.
     */
    static String answer(String offer, boolean publishing, JSONObject track) {
        StringBuilder sb = new StringBuilder();
        boolean keep = true;
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String media = line.substring(2, line.indexOf(' ') > 0 ? line.indexOf(' ') : line.length());
                keep = publishing || track.optBoolean(media);
            }
            if (!keep) {
                continue;
            }
            line = line.replace("a=setup:actpass", "a=setup:active").replace("a=sendonly", "a=tmp")
                    .replace("a=recvonly", "a=sendonly").replace("a=tmp", "a=recvonly");
            sb.append(line).append("\r\n");
        }
        return sb.toString();
    }
}
