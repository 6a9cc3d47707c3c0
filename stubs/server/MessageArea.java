// Stand-in for the message part of the signaling and HTTP servers (not the real ones); see the class comment.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import signaling.RequestType;

/**
 * Stand-in: the message part of the stand-in signaling and HTTP servers (not the real server).
 * Messages live here by conversation, in the conversation store of ConversationArea (seq, last
 * message, members' receipts). Live chat: the settings of an API key (chat profile, queues with
 * their agents) are given with liveChat(...); a live chat created for a queue is routed to its
 * online agents in turn, and a route left unanswered for routeTimeoutMs times out. HTTP: chat
 * profile, live-chat token, ticket, and file upload/download.
 */
public final class MessageArea {

    /** The live-chat state of one server. */
    public static final class LiveChat {
        /** apiKey -> {chatProfile, queues (each {id, name, agents[]})}. */
        final Map<String, JSONObject> settings = new ConcurrentHashMap<>();
        /** Tickets created through the ticket endpoint (their query values). */
        public final List<Map<String, String>> tickets = new ArrayList<>();
        /** {convId, email} of each transcript sent. */
        public final List<JSONObject> transcripts = new ArrayList<>();
        /** Uploaded files by name. */
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /** How long a routed request may wait for the agent's answer. */
        public volatile long routeTimeoutMs = 30000;
        /** convId -> the pending route ({customer, agent, queue, tried[]}) or transfer ({from, agent, transfer}). */
        final Map<String, JSONObject> pending = new ConcurrentHashMap<>();
        final Map<String, ScheduledFuture<?>> timers = new ConcurrentHashMap<>();
        /** convId -> the agents it was routed to (they may read the conversation). */
        final Map<String, Set<String>> routed = new ConcurrentHashMap<>();
    }

    private static final Map<SignalingServer, LiveChat> LIVE_CHATS = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "message-area-timer");
        t.setDaemon(true);
        return t;
    });

    /** The live-chat state of a started server. */
    public static LiveChat liveChat(SignalingServer s) {
        return LIVE_CHATS.get(s);
    }

    /** Gives the server the settings of an API key: the chat profile and queues ({id, name, agents[]}). */
    public static void liveChat(SignalingServer s, String apiKey, JSONObject chatProfile, JSONArray queues) throws JSONException {
        LIVE_CHATS.get(s).settings.put(apiKey, SignalingServer.json("chatProfile", chatProfile, "queues", queues));
    }

    private static final Set<Integer> MEDIA = new HashSet<>(Arrays.asList(1, 2, 3, 4));

    /** A stored message as the load replies list it. */
    static final class Msg {
        final JSONObject json;
        final Set<String> deletedFor = new HashSet<>();

        Msg(JSONObject json) {
            this.json = json;
        }

        String sender() {
            return json.optString("user");
        }
    }

    static void install(SignalingServer s, ApiServer http) {
        ConversationArea.Store st = ConversationArea.store(s);
        LiveChat lc = new LiveChat();
        LIVE_CHATS.put(s, lc);
        Map<String, List<Msg>> msgs = new ConcurrentHashMap<>();

        s.on(RequestType.CHAT_MESSAGE, (c, b) -> {
            RequestType t = RequestType.CHAT_MESSAGE;
            synchronized (st) {
                ConversationArea.Conv conv = member(st, c, b);
                if (conv == null) {
                    c.reply(t, b, 1, SignalingServer.json("message", "Not a member of this conversation"));
                    return;
                }
                for (String user : conv.members.keySet()) {
                    if (!conv.group && st.blocked.getOrDefault(user, Set.of()).contains(c.userId)) {
                        c.reply(t, b, 3, SignalingServer.json("message", user + " blocked " + c.userId));
                        return;
                    }
                }
                long seq = ++conv.lastSeq;
                // Times rise strictly within a conversation, so its messages sort in send order.
                long created = Math.max(System.currentTimeMillis(), conv.lastUpdate + 1);
                String id = "msg-" + conv.id + "-" + seq;
                JSONObject sender = st.user(c.userId);
                JSONObject content = b.optJSONObject("message") == null ? new JSONObject() : b.getJSONObject("message");
                int type = b.optInt("type");
                JSONObject m = SignalingServer.json("convId", conv.id, "localDbId", b.optString("localDbId"), "id", id,
                        "created", created, "user", c.userId, "seq", seq, "type", type, "content", content,
                        "senderInfo", SignalingServer.json("display_name", sender.optString("display_name"),
                                "avatar_url", sender.optString("avatar_url")));
                msgs.computeIfAbsent(conv.id, k -> new ArrayList<>()).add(new Msg(m));
                conv.lastMsgId = id;
                conv.lastMsgType = type;
                conv.lastMsgSender = c.userId;
                conv.lastMsg = m;
                conv.lastUpdate = created;
                ConversationArea.Member me = conv.members.get(c.userId);
                me.received = me.seen = seq;
                c.reply(t, b, 0, SignalingServer.json("convId", conv.id, "localDbId", b.optString("localDbId"),
                        "msgId", id, "seq", seq, "created", created));
                st.pushToMembers(s, conv, c, RequestType.CHAT_MESSAGE_FROM_SERVER, SignalingServer.json("from", c.userId,
                        "displayName", sender.optString("display_name"), "avatarUrl", sender.optString("avatar_url"),
                        "role", me.role, "convId", conv.id, "convName", conv.name, "msgId", id, "createdTime", created,
                        "seq", seq, "type", type, "message", content));
            }
        });

        s.on(RequestType.CHAT_MESSAGE_REPORT, (c, b) -> {
            synchronized (st) {
                ConversationArea.Conv conv = member(st, c, b);
                int status = b.optInt("status");
                long seq = Math.min(b.optLong("lastMsgSeq"), conv == null ? 0 : conv.lastSeq);
                if (conv == null || (status != 1 && status != 2)) {
                    c.reply(RequestType.CHAT_MESSAGE_REPORT, b, 1, SignalingServer.json("message", "Bad report"));
                    return;
                }
                ConversationArea.Member me = conv.members.get(c.userId);
                me.received = Math.max(me.received, seq);
                if (status == 2) {
                    me.seen = Math.max(me.seen, seq);
                }
                c.reply(RequestType.CHAT_MESSAGE_REPORT, b, 0, null);
                st.pushToMembers(s, conv, c, RequestType.CHAT_MESSAGE_REPORT_FROM_SERVER,
                        SignalingServer.json("convId", conv.id, "status", status, "lastMsgSeq", seq, "from", c.userId));
            }
        });

        s.on(RequestType.CHAT_MESSAGE_LOAD, (c, b) -> {
            long greater = b.optLong("seqGreater");
            long smaller = b.optLong("seqSmaller") <= 0 ? Long.MAX_VALUE : b.optLong("seqSmaller");
            boolean asc = "ASC".equalsIgnoreCase(b.optString("sort"));
            JSONArray list = new JSONArray();
            synchronized (st) {
                ConversationArea.Conv conv = member(st, c, b);
                if (conv == null) {
                    c.reply(RequestType.CHAT_MESSAGE_LOAD, b, 1, SignalingServer.json("message", "Not a member of this conversation"));
                    return;
                }
                List<Msg> found = new ArrayList<>();
                for (Msg m : msgs.getOrDefault(conv.id, List.of())) {
                    long seq = m.json.optLong("seq");
                    if (seq > greater && seq < smaller && !m.deletedFor.contains(c.userId)) {
                        found.add(m);
                    }
                }
                int limit = b.optInt("limit", 20);
                List<Msg> page = asc ? found.subList(0, Math.min(limit, found.size()))
                        : found.subList(Math.max(0, found.size() - limit), found.size());
                for (Msg m : page) {
                    list.put(m.json);
                }
            }
            c.reply(RequestType.CHAT_MESSAGE_LOAD, b, 0, SignalingServer.json("convId", b.optString("convId"), "deletedStatus", 0, "msgs", list));
        });

        s.on(RequestType.CHAT_CONVERSATION_ATTACHMENT, (c, b) -> {
            JSONArray list = new JSONArray();
            synchronized (st) {
                if (member(st, c, b) == null) {
                    c.reply(RequestType.CHAT_CONVERSATION_ATTACHMENT, b, 1, SignalingServer.json("message", "Not a member of this conversation"));
                    return;
                }
                for (Msg m : msgs.getOrDefault(b.optString("convId"), List.of())) {
                    if (MEDIA.contains(m.json.optInt("type")) && !m.deletedFor.contains(c.userId)) {
                        list.put(m.json);
                    }
                }
            }
            c.reply(RequestType.CHAT_CONVERSATION_ATTACHMENT, b, 0, SignalingServer.json("deletedStatus", 0, "msgs", list));
        });

        s.on(RequestType.GET_MESSAGES_INFO, (c, b) -> {
            JSONArray list = new JSONArray();
            synchronized (st) {
                if (member(st, c, b) == null) {
                    c.reply(RequestType.GET_MESSAGES_INFO, b, 1, SignalingServer.json("message", "Not a member of this conversation"));
                    return;
                }
                List<String> ids = ConversationArea.strings(b.optJSONArray("msgIds"));
                for (Msg m : msgs.getOrDefault(b.optString("convId"), List.of())) {
                    if (ids.contains(m.json.optString("id")) && !m.deletedFor.contains(c.userId)) {
                        list.put(m.json);
                    }
                }
            }
            c.reply(RequestType.GET_MESSAGES_INFO, b, 0, SignalingServer.json("deletedStatus", 0, "listMsgs", list));
        });

        // Deleting removes the messages for the one user only.
        s.on(RequestType.DELETE_MESSAGES, (c, b) -> {
            synchronized (st) {
                if (member(st, c, b) == null) {
                    c.reply(RequestType.DELETE_MESSAGES, b, 1, SignalingServer.json("message", "Not a member of this conversation"));
                    return;
                }
                List<String> ids = ConversationArea.strings(b.optJSONArray("messageIds"));
                for (Msg m : msgs.getOrDefault(b.optString("convId"), List.of())) {
                    if (ids.contains(m.json.optString("id"))) {
                        m.deletedFor.add(c.userId);
                    }
                }
            }
            c.reply(RequestType.DELETE_MESSAGES, b, 0, SignalingServer.json("convId", b.optString("convId"), "messageIds", b.optJSONArray("messageIds")));
        });

        // Revoking removes them for everyone: a sender revokes its own messages, an admin (delete 1) any.
        s.on(RequestType.CHAT_REVOKE_MESSAGE, (c, b) -> {
            RequestType t = RequestType.CHAT_REVOKE_MESSAGE;
            synchronized (st) {
                ConversationArea.Conv conv = member(st, c, b);
                if (conv == null) {
                    c.reply(t, b, 1, SignalingServer.json("message", "Not a member of this conversation"));
                    return;
                }
                boolean admin = b.optInt("delete") == 1 && "admin".equals(conv.members.get(c.userId).role);
                List<String> ids = ConversationArea.strings(b.optJSONArray("msgIds"));
                List<Msg> list = msgs.getOrDefault(conv.id, new ArrayList<>());
                for (Msg m : list) {
                    if (ids.contains(m.json.optString("id")) && !admin && !m.sender().equals(c.userId)) {
                        c.reply(t, b, 2, SignalingServer.json("message", "Only the sender or an admin revokes a message"));
                        return;
                    }
                }
                list.removeIf(m -> ids.contains(m.json.optString("id")));
                c.reply(t, b, 0, SignalingServer.json("convId", conv.id, "msgIds", b.optJSONArray("msgIds")));
                st.pushToMembers(s, conv, c, RequestType.CHAT_REVOKE_MESSAGE_FROM_SERVER,
                        SignalingServer.json("convId", conv.id, "msgIds", b.optJSONArray("msgIds")));
            }
        });

        s.on(RequestType.CHAT_EDIT_MESSAGE, (c, b) -> {
            RequestType t = RequestType.CHAT_EDIT_MESSAGE;
            synchronized (st) {
                ConversationArea.Conv conv = member(st, c, b);
                Msg msg = conv == null ? null : find(msgs, conv.id, b.optString("msgId"));
                if (msg == null || !msg.sender().equals(c.userId)) {
                    c.reply(t, b, 1, SignalingServer.json("message", "Only the sender edits a message"));
                    return;
                }
                String text = new JSONObject(b.getString("newContent")).getString("content");
                msg.json.getJSONObject("content").put("content", text).put("text", text);
                c.reply(t, b, 0, null);
                st.pushToMembers(s, conv, c, RequestType.CHAT_EDIT_MESSAGE_FROM_SERVER, SignalingServer.json("convId", conv.id,
                        "msgId", b.optString("msgId"), "newContent", b.getString("newContent")));
            }
        });

        // The pin push goes to every member's connections, the pinning one included.
        s.on(RequestType.CHAT_PIN_MESSAGE, (c, b) -> {
            synchronized (st) {
                ConversationArea.Conv conv = member(st, c, b);
                boolean pin = b.optBoolean("isPin");
                if (conv == null || (pin && find(msgs, conv.id, b.optString("msgId")) == null)) {
                    c.reply(RequestType.CHAT_PIN_MESSAGE, b, 1, SignalingServer.json("message", "No such message"));
                    return;
                }
                conv.pinMsgId = pin ? b.optString("msgId") : "";
                c.reply(RequestType.CHAT_PIN_MESSAGE, b, 0, null);
                st.pushToMembers(s, conv, null, RequestType.CHAT_PIN_MESSAGE_FROM_SERVER,
                        SignalingServer.json("convId", conv.id, "msgId", b.optString("msgId"), "isPin", pin));
            }
        });

        installLiveChat(s, http, st, lc);
    }

    private static void installLiveChat(SignalingServer s, ApiServer http, ConversationArea.Store st, LiveChat lc) {
        // A conversation named after a queue of a known key is a live chat: routed to the queue's agents.
        SignalingServer.Handler create = s.handler(RequestType.CHAT_CREATE_CONVERSATION);
        s.on(RequestType.CHAT_CREATE_CONVERSATION, (c, b) -> {
            JSONObject queue = queue(lc, b.optString("name"));
            if (queue == null || b.optBoolean("distinct")) {
                create.handle(c, b);
                return;
            }
            // Marked before the conversation area builds its reply, which then carries the live-chat type.
            create.handle(c, b.put("channelType", 1));
            synchronized (st) {
                for (ConversationArea.Conv conv : st.convs.values()) {
                    if (conv.channelType == 1 && conv.members.containsKey(c.userId) && conv.members.size() == 1
                            && b.optString("localDbId").equals(conv.localDbId)) {
                        lc.pending.put(conv.id, SignalingServer.json("customer", c.userId, "queue", queue, "tried", new JSONArray()));
                        route(s, st, lc, conv);
                        return;
                    }
                }
            }
        });

        s.on(RequestType.CHAT_AGENT_RESPONSE, (c, b) -> {
            RequestType t = RequestType.CHAT_AGENT_RESPONSE;
            String convId = b.optString("convId");
            synchronized (st) {
                JSONObject p = lc.pending.get(convId);
                ConversationArea.Conv conv = st.convs.get(convId);
                if (p == null || p.has("transfer") || !c.userId.equals(p.optString("agent")) || conv == null) {
                    c.reply(t, b, 1, SignalingServer.json("message", "No chat request for you", "answer", b.optBoolean("answer")));
                    return;
                }
                cancel(lc, convId);
                boolean answer = b.optBoolean("answer");
                JSONObject extra = SignalingServer.json("answer", answer, "convId", convId);
                if (answer) {
                    lc.pending.remove(convId);
                    conv.members.put(c.userId, new ConversationArea.Member(c.userId, "member", conv.lastSeq));
                    conv.lastUpdate = System.currentTimeMillis();
                }
                c.reply(t, b, 0, extra);
                // The agent's other devices learn it was answered here.
                for (SignalingServer.Conn other : s.connsOf(c.userId)) {
                    if (other != c) {
                        other.reply(t, SignalingServer.json("requestId", 0), 0, extra);
                    }
                }
                if (!answer) {
                    route(s, st, lc, conv);
                }
            }
        });

        s.on(RequestType.CHAT_REQUEST_LOAD, (c, b) -> {
            JSONArray list = new JSONArray();
            synchronized (st) {
                for (Map.Entry<String, JSONObject> e : lc.pending.entrySet()) {
                    JSONObject p = e.getValue();
                    if (c.userId.equals(p.optString("agent"))) {
                        String customer = customer(st, p, e.getKey());
                        list.put(SignalingServer.json("convId", e.getKey(), "customerId", customer,
                                "customerName", st.user(customer).optString("display_name"),
                                "type", p.has("transfer") ? "transfer" : "normal", "channelType", st.convs.get(e.getKey()).channelType));
                    }
                }
            }
            c.reply(RequestType.CHAT_REQUEST_LOAD, b, 0, SignalingServer.json("chatRequests", list));
        });

        s.on(RequestType.END_CHAT, (c, b) -> {
            synchronized (st) {
                ConversationArea.Conv conv = member(st, c, b);
                if (conv == null || conv.channelType == 0 || conv.ended) {
                    c.reply(RequestType.END_CHAT, b, 1, SignalingServer.json("message", "No live chat to end"));
                    return;
                }
                conv.ended = true;
                conv.lastUpdate = System.currentTimeMillis();
                c.reply(RequestType.END_CHAT, b, 0, SignalingServer.json("convId", conv.id, "endedby", c.userId));
                st.pushToMembers(s, conv, c, RequestType.CHAT_CONVERSATION_ENDED_NOTIFICATION,
                        SignalingServer.json("convId", conv.id, "endedby", c.userId));
            }
        });

        s.on(RequestType.CHAT_TRANSFER, (c, b) -> {
            synchronized (st) {
                ConversationArea.Conv conv = member(st, c, b);
                String to = b.optString("toUserId");
                if (conv == null || conv.channelType == 0 || conv.ended || s.connsOf(to).isEmpty() || conv.members.containsKey(to)) {
                    c.reply(RequestType.CHAT_TRANSFER, b, 1, SignalingServer.json("message", "Cannot transfer to " + to));
                    return;
                }
                lc.pending.put(conv.id, SignalingServer.json("transfer", true, "from", c.userId, "agent", to));
                c.reply(RequestType.CHAT_TRANSFER, b, 0, SignalingServer.json("convId", conv.id));
                String customer = customer(st, lc.pending.get(conv.id), conv.id);
                JSONObject from = st.user(c.userId);
                s.pushToUser(to, RequestType.CHAT_TRANSFER_FROM_SERVER, SignalingServer.json("convId", conv.id,
                        "customerId", customer, "customerName", st.user(customer).optString("display_name"),
                        "channelType", conv.channelType, "from", c.userId, "fromUsername", from.optString("display_name"),
                        "fromAvatar", from.optString("avatar_url")));
            }
        });

        s.on(RequestType.CHAT_TRANSFER_RESPONSE, (c, b) -> {
            String convId = b.optString("convId");
            synchronized (st) {
                JSONObject p = lc.pending.get(convId);
                ConversationArea.Conv conv = st.convs.get(convId);
                if (p == null || !p.has("transfer") || !c.userId.equals(p.optString("agent")) || conv == null) {
                    c.reply(RequestType.CHAT_TRANSFER_RESPONSE, b, 1, SignalingServer.json("message", "No transfer for you"));
                    return;
                }
                lc.pending.remove(convId);
                if (b.optBoolean("answer")) {
                    conv.members.remove(p.optString("from"));
                    conv.members.put(c.userId, new ConversationArea.Member(c.userId, "member", conv.lastSeq));
                }
                c.reply(RequestType.CHAT_TRANSFER_RESPONSE, b, 0, null);
            }
        });

        s.on(RequestType.AGENT_CONTINUE_CHATTING, (c, b) -> {
            synchronized (st) {
                ConversationArea.Conv conv = member(st, c, b);
                if (conv == null || !conv.ended) {
                    c.reply(RequestType.AGENT_CONTINUE_CHATTING, b, 1, SignalingServer.json("message", "The chat has not ended"));
                    return;
                }
                conv.ended = false;
                conv.lastUpdate = System.currentTimeMillis();
                c.reply(RequestType.AGENT_CONTINUE_CHATTING, b, 0, null);
            }
        });

        s.on(RequestType.CHAT_SEND_TRANSCRIPT, (c, b) -> {
            synchronized (st) {
                if (member(st, c, b) == null || b.optString("email").isEmpty()) {
                    c.reply(RequestType.CHAT_SEND_TRANSCRIPT, b, 1, SignalingServer.json("message", "No conversation or email"));
                    return;
                }
                lc.transcripts.add(SignalingServer.json("convId", b.optString("convId"), "email", b.optString("email")));
                c.reply(RequestType.CHAT_SEND_TRANSCRIPT, b, 0, null);
            }
        });

        // An agent a live chat was routed to reads it too (the agent timeout fetches it).
        SignalingServer.Handler getConversation = s.handler(RequestType.GET_CONVERSATION);
        s.on(RequestType.GET_CONVERSATION, (c, b) -> {
            synchronized (st) {
                ConversationArea.Conv conv = st.convs.get(b.optString("convIds"));
                if (conv != null && !conv.members.containsKey(c.userId) && lc.routed.getOrDefault(conv.id, Set.of()).contains(c.userId)) {
                    c.reply(RequestType.GET_CONVERSATION, b, 0, SignalingServer.json("listConvs", new JSONArray().put(st.entry(conv, c.userId))));
                    return;
                }
            }
            getConversation.handle(c, b);
        });

        http.route("/v1/chatcustomer", http(ex -> {
            Map<String, String> q = ApiServer.query(ex);
            JSONObject settings = lc.settings.get(String.valueOf(q.get("key")));
            if (settings == null) {
                ApiServer.reply(ex, 200, SignalingServer.json("r", 1, "msg", "Unknown key"));
                return;
            }
            String path = ex.getRequestURI().getPath();
            JSONObject profile = settings.getJSONObject("chatProfile");
            if (path.endsWith("/getsettingandqueues")) {
                JSONArray queues = new JSONArray();
                JSONArray all = settings.getJSONArray("queues");
                for (int i = 0; i < all.length(); i++) {
                    queues.put(SignalingServer.json("id", all.getJSONObject(i).getString("id"), "name", all.getJSONObject(i).getString("name")));
                }
                ApiServer.reply(ex, 200, SignalingServer.json("r", 0, "chatProfile", profile, "queues", queues));
            } else if (path.endsWith("/generateticket")) {
                synchronized (lc.tickets) {
                    lc.tickets.add(q);
                }
                ApiServer.reply(ex, 200, SignalingServer.json("r", 0));
            } else {
                String userId = q.get("userId");
                JSONObject user = st.user(userId);
                user.put("display_name", q.get("username")).put("email", q.get("email"));
                ApiServer.reply(ex, 200, SignalingServer.json("r", 0, "access_token", s.issueToken(userId, profile.getInt("project_id"))));
            }
        }));

        // Multipart upload of one part "file"; the answer names the stored file by its URL.
        http.route("/v1/file/upload", http(ex -> {
            if (s.tokenInfo(ex.getRequestHeaders().getFirst("X-MILATRO-AUTH")) == null) {
                ApiServer.reply(ex, 200, SignalingServer.json("r", 2, "message", "Invalid access token"));
                return;
            }
            byte[] body = ApiServer.body(ex);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int name = text.indexOf("filename=\"");
            if (type == null || !type.contains("boundary=") || name < 0) {
                ApiServer.reply(ex, 200, SignalingServer.json("r", 1, "message", "No file part"));
                return;
            }
            String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0];
            int start = text.indexOf("\r\n\r\n", name) + 4;
            int end = text.indexOf(boundary, start);
            String file = lc.files.size() + 1 + "-" + text.substring(name + 10, text.indexOf('"', name + 10));
            lc.files.put(file, Arrays.copyOfRange(body, start, end));
            ApiServer.reply(ex, 200, SignalingServer.json("r", 0, "filename", http.url() + "/v1/file/" + file));
        }));

        http.route("/v1/file/", http(ex -> {
            byte[] file = lc.files.get(ex.getRequestURI().getPath().substring("/v1/file/".length()));
            if (file == null) {
                ApiServer.reply(ex, 404, SignalingServer.json("r", 1, "message", "No such file"));
                return;
            }
            ex.sendResponseHeaders(200, file.length);
            ex.getResponseBody().write(file);
            ex.close();
        }));
    }

    /** An HTTP handler whose body may throw (JSON errors). */
    interface Route {
        void handle(HttpExchange ex) throws Exception;
    }

    private static HttpHandler http(Route r) {
        return ex -> {
            try {
                r.handle(ex);
            } catch (java.io.IOException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
        };
    }

    /** Routes a live chat to the next online agent of its queue not yet tried; with none left it times out in the queue. */
    private static void route(SignalingServer s, ConversationArea.Store st, LiveChat lc, ConversationArea.Conv conv) throws JSONException {
        JSONObject p = lc.pending.get(conv.id);
        JSONArray agents = p.getJSONObject("queue").getJSONArray("agents");
        JSONArray tried = p.getJSONArray("tried");
        String customer = p.getString("customer");
        for (int i = 0; i < agents.length(); i++) {
            String agent = agents.getString(i);
            if (!tried.toString().contains("\"" + agent + "\"") && !s.connsOf(agent).isEmpty()) {
                tried.put(agent);
                p.put("agent", agent);
                lc.routed.computeIfAbsent(conv.id, k -> ConcurrentHashMap.newKeySet()).add(agent);
                s.pushToUser(agent, RequestType.CHAT_ROUTE_TO_AGENT, SignalingServer.json("convId", conv.id,
                        "customerId", customer, "customerName", st.user(customer).optString("display_name"), "channelType", conv.channelType));
                lc.timers.put(conv.id, TIMER.schedule(() -> {
                    synchronized (st) {
                        if (lc.pending.get(conv.id) == p && agent.equals(p.optString("agent"))) {
                            s.pushToUser(agent, RequestType.TIMEOUT_ROUTE_TO_AGENT, SignalingServer.json("convId", conv.id));
                            timeoutInQueue(s, lc, conv, customer);
                        }
                    }
                }, lc.routeTimeoutMs, TimeUnit.MILLISECONDS));
                return;
            }
        }
        timeoutInQueue(s, lc, conv, customer);
    }

    private static void timeoutInQueue(SignalingServer s, LiveChat lc, ConversationArea.Conv conv, String customer) {
        lc.pending.remove(conv.id);
        conv.ended = true;
        s.pushToUser(customer, RequestType.TIMEOUT_ROUTE_TO_QUEUE, SignalingServer.json("convId", conv.id));
    }

    private static void cancel(LiveChat lc, String convId) {
        ScheduledFuture<?> timer = lc.timers.remove(convId);
        if (timer != null) {
            timer.cancel(false);
        }
    }

    private static JSONObject queue(LiveChat lc, String queueId) throws JSONException {
        for (JSONObject settings : lc.settings.values()) {
            JSONArray queues = settings.getJSONArray("queues");
            for (int i = 0; i < queues.length(); i++) {
                if (queues.getJSONObject(i).getString("id").equals(queueId)) {
                    return queues.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** The customer of a live chat: its creator. */
    private static String customer(ConversationArea.Store st, JSONObject pending, String convId) {
        return pending.has("customer") ? pending.optString("customer") : st.convs.get(convId).creator;
    }

    /** The conversation of b's convId when the sender is a member, else null. */
    private static ConversationArea.Conv member(ConversationArea.Store st, SignalingServer.Conn c, JSONObject b) {
        ConversationArea.Conv conv = st.convs.get(b.optString("convId"));
        return conv != null && conv.members.containsKey(c.userId) ? conv : null;
    }

    private static Msg find(Map<String, List<Msg>> msgs, String convId, String id) {
        for (Msg m : msgs.getOrDefault(convId, List.of())) {
            if (m.json.optString("id").equals(id)) {
                return m;
            }
        }
        return null;
    }
}
