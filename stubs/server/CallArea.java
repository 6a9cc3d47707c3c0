// Stand-in for the call part of the signaling and HTTP servers (not the real ones); see the class comment.
package stubs.server;

import static stubs.server.SignalingServer.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import signaling.RequestType;

/**
 * Stand-in: the call part of the stand-in signaling and HTTP servers (not the real server).
 * It relays one-to-one calls between connected clients: CALL_START invites every connection of
 * the callee, signals go to every callee device until one answers and then to that device only,
 * CALL_STATE/CALL_STOP/CALL_INFO reach the other party, TRANSFER_CALL hands the call to another
 * connected user. /v1/calltracelog takes the call logs a client posts.
 */
final class CallArea {

    /** One call: the party that gets the state events, and the user being called. */
    static final class Call {
        final String id;
        volatile SignalingServer.Conn caller;
        volatile String callerNumber;
        volatile String callee;
        volatile SignalingServer.Conn answered;
        volatile boolean video;

        Call(String id) {
            this.id = id;
        }
    }

    static void install(SignalingServer s, ApiServer http) {
        Map<String, Call> calls = new ConcurrentHashMap<>();
        s.on(RequestType.CALL_START, (c, b) -> {
            String to = b.optString("toNumber");
            if (s.connsOf(to).isEmpty()) {
                c.reply(RequestType.CALL_START, b, 3, null);
                return;
            }
            Call call = new Call(UUID.randomUUID().toString());
            call.caller = c;
            call.callerNumber = b.optString("fromNumber");
            call.callee = to;
            call.video = b.optBoolean("video");
            calls.put(call.id, call);
            // The callee's devices learn the call before any signal of it is relayed.
            invite(s, call);
            c.reply(RequestType.CALL_START, b, 0, json("callId", call.id, "peerToPeerCall", true,
                    "toType", "internal", "iceServers", new JSONArray()));
        });
        s.on(RequestType.CALL_SDP_CANDIDATE, (c, b) -> {
            Call call = calls.get(b.optString("callId"));
            if (call == null || peers(s, call, c) == null) {
                return;
            }
            JSONObject relay = json("callId", call.id, "deviceId", c.deviceId, "type", b.getString("type"),
                    "data", b.get("data").toString());
            for (SignalingServer.Conn to : peers(s, call, c)) {
                to.send(RequestType.CALL_SDP_CANDIDATE_FROM_SERVER, relay);
            }
        });
        s.on(RequestType.CALL_STATE, (c, b) -> {
            Call call = calls.get(b.optString("callId"));
            int code = b.getInt("code");
            if (call == null || !call.callee.equals(c.userId)) {
                c.reply(RequestType.CALL_STATE, b, 1, json("callId", b.optString("callId")));
                return;
            }
            synchronized (call) {
                if (call.answered != null && call.answered != c) {
                    c.reply(RequestType.CALL_STATE, b, 2, json("callId", call.id));
                    return;
                }
                if (code == 200) {
                    call.answered = c;
                } else if (code >= 400) {
                    calls.remove(call.id);
                }
                // Sent under the lock, so the caller and the other devices get the states in the order they were taken.
                c.reply(RequestType.CALL_STATE, b, 0, json("callId", call.id));
                call.caller.send(RequestType.CALL_STATE_FROM_SERVER, json("callId", call.id, "code", code,
                        "deviceId", c.deviceId));
                JSONObject other = json("type", "CALL_STATE", "data", json("callId", call.id, "code", code));
                for (SignalingServer.Conn d : s.connsOf(c.userId)) {
                    if (d != c) {
                        d.send(RequestType.MSG_FROM_OTHER_DEVICE, other);
                    }
                }
            }
        });
        s.on(RequestType.CALL_STOP, (c, b) -> {
            Call call = calls.get(b.optString("callId"));
            if (call == null || peers(s, call, c) == null) {
                c.reply(RequestType.CALL_STOP, b, 1, null);
                return;
            }
            calls.remove(call.id);
            c.reply(RequestType.CALL_STOP, b, 0, null);
            for (SignalingServer.Conn to : peers(s, call, c)) {
                to.send(RequestType.CALL_STOP_FROM_SERVER, json("callId", call.id));
            }
        });
        s.on(RequestType.CALL_DTMF, (c, b) -> {
            c.reply(RequestType.CALL_DTMF, b, calls.containsKey(b.optString("callId")) ? 0 : 1, null);
        });
        s.on(RequestType.CALL_INFO, (c, b) -> {
            Call call = calls.get(b.optString("callId"));
            List<SignalingServer.Conn> to = call == null ? null : peers(s, call, c);
            c.reply(RequestType.CALL_INFO, b, to == null ? 1 : 0, null);
            for (int i = 0; to != null && i < to.size(); i++) {
                to.get(i).send(RequestType.CALL_INFO_FROM_SERVER, json("callId", call.id, "info", b.getJSONObject("info")));
            }
        });
        s.on(RequestType.HOLD, (c, b) -> {
            c.reply(RequestType.HOLD, b, calls.containsKey(b.optString("callId")) ? 0 : 1, null);
        });
        s.on(RequestType.TRANSFER_CALL, (c, b) -> {
            Call call = calls.get(b.optString("callId"));
            JSONObject to = b.optJSONObject("to");
            String target = to == null ? null : to.optString("number", null);
            int r = call == null ? 1 : to == null ? 4 : target == null || target.isEmpty() ? 5
                    : peers(s, call, c) == null ? 3 : call.answered == null ? 6 : s.connsOf(target).isEmpty() ? 2 : 0;
            c.reply(RequestType.TRANSFER_CALL, b, r, null);
            if (r != 0) {
                return;
            }
            // The sender leaves; the party that stays is called from the new user.
            SignalingServer.Conn stays = c == call.caller ? call.answered : call.caller;
            c.send(RequestType.CALL_STOP_FROM_SERVER, json("callId", call.id));
            call.callerNumber = stays.userId;
            call.caller = stays;
            call.callee = target;
            call.answered = null;
            invite(s, call);
        });
        http.route("/v1/calltracelog", ex -> {
            try {
                JSONObject body = new JSONObject(new String(ApiServer.body(ex), "UTF-8"));
                body.getJSONObject("content").getJSONArray("stats");
                ApiServer.reply(ex, 200, json("r", 0, "callId", body.getString("call_id")));
            } catch (JSONException e) {
                ApiServer.reply(ex, 400, json("r", 1, "message", e.getMessage()));
            }
        });
    }

    private static void invite(SignalingServer s, Call call) {
        s.pushToUser(call.callee, RequestType.CALL_START_FROM_SERVER, json("callId", call.id,
                "fromNumber", call.callerNumber, "toNumber", call.callee, "fromInternal", true, "video", call.video,
                "peerToPeerCall", true, "iceServers", new JSONArray()));
    }

    /** Where a party's messages go: the callee's answering device, else all its devices; null if c is not in the call. */
    private static List<SignalingServer.Conn> peers(SignalingServer s, Call call, SignalingServer.Conn c) {
        List<SignalingServer.Conn> list = new ArrayList<>();
        if (c == call.caller) {
            if (call.answered != null) {
                list.add(call.answered);
            } else {
                list.addAll(s.connsOf(call.callee));
            }
            return list;
        }
        if (call.callee.equals(c.userId) && (call.answered == null || call.answered == c)) {
            list.add(call.caller);
            return list;
        }
        return null;
    }
}
