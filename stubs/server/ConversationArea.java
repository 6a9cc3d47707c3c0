// Stand-in for the conversation part of the signaling server (not the real one); see the class comment.
package stubs.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import signaling.RequestType;

/**
 * Stand-in: the conversation part of the stand-in signaling server (not the real server). It keeps
 * conversations, their members with received/seen sequence numbers, user profiles and blocks in
 * memory (one Store per server, see store(s); MessageArea writes messages into it) and answers the
 * conversation, participant, user, block and typing requests from them.
 */
final class ConversationArea {

    /** A member of a conversation and how far it has received and seen its messages. */
    static final class Member {
        final String user;
        String role;
        long received;
        long seen;

        Member(String user, String role, long seq) {
            this.user = user;
            this.role = role;
            this.received = seq;
            this.seen = seq;
        }
    }

    /** A conversation; lastSeq, lastMsg* and lastUpdate follow its newest message. */
    static final class Conv {
        final String id;
        String localDbId;
        String name;
        String creator;
        boolean group;
        boolean distinct;
        boolean ended;
        int channelType;
        String oaId = "";
        String customData = "";
        long created;
        long lastUpdate;
        long lastSeq;
        String lastMsgId = "";
        int lastMsgType;
        String lastMsgSender = "";
        JSONObject lastMsg = new JSONObject();
        String pinMsgId = "";
        final Map<String, Member> members = new LinkedHashMap<>();
        /** Users who deleted their copy; listed again only with loadAllConversations. */
        final Set<String> deletedBy = new HashSet<>();

        Conv(String id) {
            this.id = id;
        }
    }

    /** The in-memory state of one server. Lock it while reading or changing a Conv. */
    static final class Store {
        final Map<String, Conv> convs = new LinkedHashMap<>();
        /** userId -> {display_name, avatar_url, email, phone}. */
        final Map<String, JSONObject> users = new ConcurrentHashMap<>();
        /** userId -> users whose messages it refuses (blockUser). */
        final Map<String, Set<String>> blocked = new ConcurrentHashMap<>();
        /** userId -> users who may not add it to a group (preventAddingToGroup). */
        final Map<String, Set<String>> noGroupInvite = new ConcurrentHashMap<>();
        final AtomicInteger ids = new AtomicInteger();

        JSONObject user(String userId) {
            return users.computeIfAbsent(userId, k -> new JSONObject());
        }

        /** Unread messages of a member: those after its seen position. */
        long unread(Conv c, String userId) {
            Member m = c.members.get(userId);
            return m == null ? 0 : Math.max(0, c.lastSeq - m.seen);
        }

        JSONObject participant(Member m) throws JSONException {
            JSONObject u = user(m.user);
            return SignalingServer.json("user", m.user, "displayName", u.optString("display_name"),
                    "avatarUrl", u.optString("avatar_url"), "role", m.role,
                    "lastMsgSeqReceived", m.received, "lastMsgSeqSeen", m.seen);
        }

        JSONArray participants(Conv c) throws JSONException {
            JSONArray a = new JSONArray();
            for (Member m : c.members.values()) {
                a.put(participant(m));
            }
            return a;
        }

        /** The conversation as the list, info and for-users replies carry it, seen by userId. */
        JSONObject entry(Conv c, String userId) throws JSONException {
            JSONObject sender = user(c.lastMsgSender);
            Member me = c.members.get(userId);
            return SignalingServer.json("convId", c.id, "localDbId", c.localDbId, "convName", c.name,
                    "isGroup", c.group, "isDistinct", c.distinct, "creator", c.creator, "created", c.created,
                    "lastUpdate", c.lastUpdate, "lastTimeNewMsg", c.lastUpdate, "unread", unread(c, userId),
                    "lastMsgId", c.lastMsgId, "lastMsgType", c.lastMsgType, "lastMsg", c.lastMsg,
                    "lastMsgSender", c.lastMsgSender, "lastMsgSenderInfo", SignalingServer.json("user", c.lastMsgSender,
                            "display_name", sender.optString("display_name"), "avatar_url", sender.optString("avatar_url")),
                    "convLastSeq", c.lastSeq, "lastMsgSeqReceived", me == null ? 0 : me.received,
                    "pinMsgId", c.pinMsgId, "channelType", c.channelType, "ended", c.ended, "oaId", c.oaId,
                    "customData", c.customData, "participants", participants(c));
        }

        /** Pushes to every connection of the conversation's members but the sender's own. */
        void pushToMembers(SignalingServer s, Conv c, SignalingServer.Conn from, RequestType type, JSONObject body) {
            for (String user : new ArrayList<>(c.members.keySet())) {
                for (SignalingServer.Conn conn : s.connsOf(user)) {
                    if (conn != from) {
                        conn.send(type, body);
                    }
                }
            }
        }
    }

    private static final Map<SignalingServer, Store> STORES = new ConcurrentHashMap<>();

    /** The store of a started server (for MessageArea). */
    static Store store(SignalingServer s) {
        return STORES.get(s);
    }

    static List<String> strings(JSONArray a) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.getString(i));
        }
        return list;
    }

    static void install(SignalingServer s, ApiServer http) {
        Store st = new Store();
        STORES.put(s, st);

        s.on(RequestType.CHAT_CREATE_CONVERSATION, (c, b) -> {
            RequestType t = RequestType.CHAT_CREATE_CONVERSATION;
            JSONArray info = b.optJSONArray("participantsInfo");
            for (int i = 0; info != null && i < info.length(); i++) {
                JSONObject p = info.getJSONObject(i);
                JSONObject u = st.user(p.getString("userId"));
                if (!u.has("display_name") && !p.isNull("display_name")) {
                    u.put("display_name", p.optString("display_name")).put("avatar_url", p.optString("avatar_url"));
                }
            }
            Set<String> ids = new HashSet<>(strings(b.optJSONArray("participants")));
            ids.add(c.userId);
            boolean group = b.optBoolean("isGroup");
            boolean distinct = b.optBoolean("distinct");
            JSONObject common = SignalingServer.json("localDbId", b.optString("localDbId"), "isGroup", group, "distinct", distinct,
                    "oaId", b.optString("oaId"), "customData", b.optString("customData"), "channelType", b.optInt("channelType"));
            synchronized (st) {
                for (String id : ids) {
                    Set<String> refuses = (group ? st.noGroupInvite : st.blocked).getOrDefault(id, Set.of());
                    if (refuses.contains(c.userId)) {
                        c.reply(t, b, 3, SignalingServer.json("message", id + " blocked " + c.userId));
                        return;
                    }
                }
                // A distinct conversation (every 1:1 one) with the same members is answered in the r=2 form.
                for (Conv old : st.convs.values()) {
                    if ((distinct || !group) && old.group == group && (old.distinct || !group) && old.members.keySet().equals(ids)) {
                        JSONObject sender = st.user(old.lastMsgSender);
                        JSONObject r2 = new JSONObject(common.toString()).put("group", old.id).put("lastMsgId", old.lastMsgId)
                                .put("seq", old.lastSeq).put("lastMsg", old.lastMsg).put("lastMsgSender", old.lastMsgSender)
                                .put("lastMsgType", old.lastMsgType).put("lastMsgSenderInfo", SignalingServer.json("user", old.lastMsgSender,
                                        "display_name", sender.optString("display_name"), "avatar_url", sender.optString("avatar_url")))
                                .put("info", SignalingServer.json("lastUpdate", old.lastUpdate, "creator", old.creator,
                                        "created", old.created, "name", old.name, "isGroup", old.group, "participants", st.participants(old)));
                        old.deletedBy.remove(c.userId);
                        c.reply(t, b, 2, r2);
                        return;
                    }
                }
                Conv conv = new Conv("conv-" + st.ids.incrementAndGet());
                conv.localDbId = b.optString("localDbId");
                conv.name = b.optString("name");
                conv.creator = b.optString("creatorId").isEmpty() ? c.userId : b.optString("creatorId");
                conv.group = group;
                conv.distinct = distinct;
                conv.oaId = b.optString("oaId");
                conv.customData = b.optString("customData");
                conv.channelType = b.optInt("channelType");
                conv.created = conv.lastUpdate = System.currentTimeMillis();
                // The conversation opens with its CREATE_CONVERSATION message (type 10), seq 1.
                conv.lastSeq = 1;
                conv.lastMsgId = "msg-" + conv.id + "-1";
                conv.lastMsgType = 10;
                conv.lastMsgSender = c.userId;
                conv.lastMsg = SignalingServer.json("id", conv.lastMsgId, "seq", 1, "type", 10,
                        "content", SignalingServer.json("creator", conv.creator, "groupName", conv.name),
                        "senderInfo", SignalingServer.json("user", c.userId));
                conv.members.put(c.userId, new Member(c.userId, group ? "admin" : "member", 1));
                for (String id : ids) {
                    conv.members.putIfAbsent(id, new Member(id, "member", 0));
                }
                st.convs.put(conv.id, conv);
                c.reply(t, b, 0, common.put("convId", conv.id).put("lastUpdate", conv.lastUpdate).put("participants", st.participants(conv))
                        .put("lastMsg", conv.lastMsg).put("lastMsgSender", conv.lastMsgSender).put("lastMsgType", conv.lastMsgType));
            }
        });

        s.on(RequestType.CHAT_CONVERSATION_LOAD, (c, b) -> {
            long greater = b.optLong("lastUpdateGreater");
            long smaller = b.optLong("lastUpdateSmaller", Long.MAX_VALUE);
            int limit = b.optInt("limit", 20);
            String oaId = b.optString("oaId", null);
            Set<Integer> types = new HashSet<>();
            JSONArray ct = b.optJSONArray("channelTypes");
            for (int i = 0; ct != null && i < ct.length(); i++) {
                types.add(ct.getInt(i));
            }
            List<Conv> found = new ArrayList<>();
            JSONArray list = new JSONArray();
            synchronized (st) {
                for (Conv conv : st.convs.values()) {
                    if (conv.members.containsKey(c.userId) && conv.lastUpdate > greater && conv.lastUpdate < smaller
                            && (b.optBoolean("loadAllConversations") || !conv.deletedBy.contains(c.userId))
                            && (!b.optBoolean("unread") || st.unread(conv, c.userId) > 0)
                            && (oaId == null || oaId.equals(conv.oaId))
                            && (types.isEmpty() || types.contains(conv.channelType))
                            && (!b.has("ended") || conv.ended == (b.getInt("ended") == 1))) {
                        found.add(conv);
                    }
                }
                // With only a lower bound the ones just after it are taken, else the newest below
                // the upper bound; the answer lists them newest first.
                boolean after = greater > 0 && smaller == Long.MAX_VALUE;
                found.sort((x, y) -> after ? Long.compare(x.lastUpdate, y.lastUpdate) : Long.compare(y.lastUpdate, x.lastUpdate));
                found = new ArrayList<>(found.subList(0, Math.min(limit, found.size())));
                found.sort((x, y) -> Long.compare(y.lastUpdate, x.lastUpdate));
                for (Conv conv : found) {
                    list.put(st.entry(conv, c.userId));
                }
            }
            c.reply(RequestType.CHAT_CONVERSATION_LOAD, b, 0, SignalingServer.json("listConvs", list));
        });

        s.on(RequestType.GET_CONVERSATION, (c, b) -> {
            synchronized (st) {
                Conv conv = st.convs.get(b.optString("convIds"));
                if (conv == null || !conv.members.containsKey(c.userId)) {
                    c.reply(RequestType.GET_CONVERSATION, b, 1, SignalingServer.json("message", "Conversation not found"));
                    return;
                }
                c.reply(RequestType.GET_CONVERSATION, b, 0, SignalingServer.json("listConvs", new JSONArray().put(st.entry(conv, c.userId))));
            }
        });

        s.on(RequestType.CHAT_CONVERSATION_FOR_USERS, (c, b) -> {
            Set<String> ids = new HashSet<>(strings(b.optJSONArray("participants")));
            JSONArray list = new JSONArray();
            synchronized (st) {
                for (Conv conv : st.convs.values()) {
                    if (conv.members.keySet().equals(ids)) {
                        list.put(st.entry(conv, c.userId));
                    }
                }
            }
            c.reply(RequestType.CHAT_CONVERSATION_FOR_USERS, b, 0, SignalingServer.json("conversations", list));
        });

        s.on(RequestType.CHAT_UNREAD_CONVERSATION_COUNT, (c, b) -> {
            int count = 0;
            synchronized (st) {
                for (Conv conv : st.convs.values()) {
                    if (!conv.deletedBy.contains(c.userId) && st.unread(conv, c.userId) > 0) {
                        count++;
                    }
                }
            }
            c.reply(RequestType.CHAT_UNREAD_CONVERSATION_COUNT, b, 0, SignalingServer.json("count", count));
        });

        s.on(RequestType.CHAT_DELETE_CONVERSATION, (c, b) -> {
            synchronized (st) {
                Conv conv = st.convs.get(b.optString("convId"));
                if (conv == null || !conv.members.containsKey(c.userId)) {
                    c.reply(RequestType.CHAT_DELETE_CONVERSATION, b, 1, SignalingServer.json("message", "Conversation not found"));
                    return;
                }
                conv.deletedBy.add(c.userId);
                c.reply(RequestType.CHAT_DELETE_CONVERSATION, b, 0, SignalingServer.json("convId", conv.id));
            }
        });

        s.on(RequestType.ADD_PARTICIPANTS, (c, b) -> {
            RequestType t = RequestType.ADD_PARTICIPANTS;
            synchronized (st) {
                Conv conv = st.convs.get(b.optString("convId"));
                if (conv == null || !conv.group || !conv.members.containsKey(c.userId)) {
                    c.reply(t, b, 1, SignalingServer.json("convId", b.optString("convId"), "message", "Not a member of this group"));
                    return;
                }
                List<String> ids = strings(b.optJSONArray("participants"));
                for (String id : ids) {
                    if (st.noGroupInvite.getOrDefault(id, Set.of()).contains(c.userId)) {
                        c.reply(t, b, 3, SignalingServer.json("convId", conv.id, "message", id + " does not allow being added by " + c.userId));
                        return;
                    }
                }
                JSONArray added = new JSONArray();
                for (String id : ids) {
                    if (!conv.members.containsKey(id)) {
                        // A new member has nothing unread.
                        conv.members.put(id, new Member(id, "member", conv.lastSeq));
                        added.put(st.participant(conv.members.get(id)));
                    }
                }
                conv.lastUpdate = System.currentTimeMillis();
                c.reply(t, b, 0, SignalingServer.json("convId", conv.id, "added", added));
            }
        });

        s.on(RequestType.REMOVE_PARTICIPANTS, (c, b) -> {
            RequestType t = RequestType.REMOVE_PARTICIPANTS;
            synchronized (st) {
                Conv conv = st.convs.get(b.optString("convId"));
                Member me = conv == null ? null : conv.members.get(c.userId);
                List<String> ids = strings(b.optJSONArray("participants"));
                // Anyone may leave; only an admin removes others.
                if (me == null || !conv.group || (!"admin".equals(me.role) && !ids.equals(List.of(c.userId)))) {
                    c.reply(t, b, 1, SignalingServer.json("convId", b.optString("convId"), "message", "Not allowed to remove participants"));
                    return;
                }
                JSONArray removed = new JSONArray();
                for (String id : ids) {
                    Member m = conv.members.get(id);
                    if (m == null) {
                        continue;
                    }
                    removed.put(st.participant(m));
                    JSONObject push = SignalingServer.json("groupId", conv.id, "removedBy", c.userId,
                            "removedInfo", SignalingServer.json("user", id).toString());
                    st.pushToMembers(s, conv, c, RequestType.CHAT_REMOVE_PARTICIPANT_FROM_SERVER, push);
                    conv.members.remove(id);
                }
                conv.lastUpdate = System.currentTimeMillis();
                c.reply(t, b, 0, SignalingServer.json("convId", conv.id, "removed", removed));
            }
        });

        s.on(RequestType.UPDATE_CONVERSATION, (c, b) -> {
            synchronized (st) {
                Conv conv = st.convs.get(b.optString("convId"));
                if (conv == null || !conv.members.containsKey(c.userId)) {
                    c.reply(RequestType.UPDATE_CONVERSATION, b, 1, SignalingServer.json("message", "Conversation not found"));
                    return;
                }
                conv.name = b.optString("name", conv.name);
                conv.lastUpdate = System.currentTimeMillis();
                c.reply(RequestType.UPDATE_CONVERSATION, b, 0, SignalingServer.json("convId", conv.id));
            }
        });

        s.on(RequestType.CHAT_SET_ROLE, (c, b) -> {
            synchronized (st) {
                Conv conv = st.convs.get(b.optString("convId"));
                Member me = conv == null ? null : conv.members.get(c.userId);
                Member target = conv == null ? null : conv.members.get(b.optString("userId"));
                if (me == null || target == null || !"admin".equals(me.role)) {
                    c.reply(RequestType.CHAT_SET_ROLE, b, 1, SignalingServer.json("message", "Only an admin sets roles of members"));
                    return;
                }
                target.role = b.getString("role");
                c.reply(RequestType.CHAT_SET_ROLE, b, 0, SignalingServer.json("convId", conv.id));
            }
        });

        s.on(RequestType.CHAT_BLOCK_USER, (c, b) -> {
            String user = b.optString("blockUser", null);
            String invite = b.optString("block_group_invite", null);
            if ((user == null && invite == null) || c.userId.equals(user) || c.userId.equals(invite)) {
                c.reply(RequestType.CHAT_BLOCK_USER, b, 1, SignalingServer.json("message", "Nobody to block"));
                return;
            }
            if (user != null) {
                st.blocked.computeIfAbsent(c.userId, k -> ConcurrentHashMap.newKeySet()).add(user);
            }
            if (invite != null) {
                st.noGroupInvite.computeIfAbsent(c.userId, k -> ConcurrentHashMap.newKeySet()).add(invite);
            }
            c.reply(RequestType.CHAT_BLOCK_USER, b, 0, null);
        });

        s.on(RequestType.CHAT_JOIN_OA_CONVERSATION, (c, b) -> {
            synchronized (st) {
                Conv conv = st.convs.get(b.optString("convId"));
                if (conv == null || conv.oaId.isEmpty()) {
                    c.reply(RequestType.CHAT_JOIN_OA_CONVERSATION, b, 1, SignalingServer.json("message", "Not an official account conversation"));
                    return;
                }
                conv.members.putIfAbsent(c.userId, new Member(c.userId, "member", conv.lastSeq));
                c.reply(RequestType.CHAT_JOIN_OA_CONVERSATION, b, 0, null);
            }
        });

        s.on(RequestType.CHAT_USER_UPDATE_INFO, (c, b) -> {
            JSONObject u = st.user(c.userId);
            synchronized (u) {
                for (String key : new String[]{"display_name", "email", "avatar_url", "phone"}) {
                    if (b.has(key)) {
                        u.put(key, b.get(key));
                    }
                }
            }
            c.reply(RequestType.CHAT_USER_UPDATE_INFO, b, 0, null);
        });

        s.on(RequestType.GET_USER_INFO, (c, b) -> {
            JSONArray users = new JSONArray();
            for (String id : strings(b.optJSONArray("userIds"))) {
                JSONObject u = st.users.get(id);
                if (u != null) {
                    users.put(SignalingServer.json("userId", id, "displayName", u.optString("display_name"), "avatarUrl", u.optString("avatar_url")));
                }
            }
            c.reply(RequestType.GET_USER_INFO, b, 0, SignalingServer.json("users", users));
        });

        typing(s, st, RequestType.CHAT_USER_BEGIN_TYPING, RequestType.CHAT_USER_BEGIN_TYPING_NOTIFICATION);
        typing(s, st, RequestType.CHAT_USER_END_TYPING, RequestType.CHAT_USER_END_TYPING_NOTIFICATION);
    }

    /** A member's typing request is answered and told to the other members. */
    private static void typing(SignalingServer s, Store st, RequestType type, RequestType notification) {
        s.on(type, (c, b) -> {
            synchronized (st) {
                Conv conv = st.convs.get(b.optString("convId"));
                if (conv == null || !conv.members.containsKey(c.userId)) {
                    c.reply(type, b, 1, SignalingServer.json("message", "Not a member of this conversation"));
                    return;
                }
                JSONObject push = SignalingServer.json("convId", conv.id, "userId", c.userId,
                        "displayName", st.user(c.userId).optString("display_name"));
                for (String user : conv.members.keySet()) {
                    if (!user.equals(c.userId)) {
                        s.pushToUser(user, notification, push);
                    }
                }
                c.reply(type, b, 0, null);
            }
        });
    }
}
