// Stand-in for the signaling server (not the real one); see the class comment.
package stubs.server;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import signaling.RequestType;

/**
 * Stand-in for the signaling server (not the real one): TLS on 127.0.0.1 with the self-signed
 * certificate in stubs/server/localhost.p12 (localhost, 127.0.0.1), frames of 2 header bytes,
 * int32 body length, int16 type (RequestType.code) and a UTF-8 JSON body. It knows each
 * connection's user from the token it issued and its device from AUTHEN, and answers AUTHEN,
 * PING, the push-token requests, CUSTOM_MESSAGE and CHANGE_ATTRIBUTE. The areas add their
 * request types with on(type, handler) in their install().
 */
public final class SignalingServer {

    /** Handles one request type; body is the request's JSON ({} when it has none). */
    public interface Handler {
        void handle(Conn c, JSONObject body) throws Exception;
    }

    /** One client connection: its user (after AUTHEN), device and session. */
    public final class Conn {
        public final Socket socket;
        public volatile String userId;
        public volatile int projectId;
        public volatile String deviceId;
        public volatile String sessionId;
        /** PINGs received from this client (the client only pings in answer to the server). */
        public final AtomicInteger pings = new AtomicInteger();
        private final OutputStream out;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public boolean send(RequestType type, JSONObject body) {
            byte[] b = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
            ByteBuffer frame = ByteBuffer.allocate(8 + b.length);
            frame.put(new byte[2]).putInt(b.length).putShort(type.code).put(b);
            synchronized (this) {
                try {
                    out.write(frame.array());
                    out.flush();
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        }

        /** Sends type {r, requestId of request, keys of extra}. */
        public void reply(RequestType type, JSONObject request, int r, JSONObject extra) throws JSONException {
            JSONObject body = extra == null ? new JSONObject() : new JSONObject(extra.toString());
            body.put("r", r);
            body.put("requestId", request.opt("requestId"));
            send(type, body);
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    static final String KEYSTORE_PASSWORD = "changeit";

    private final Map<Short, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    /** userId -> package name -> device tokens registered for push. */
    public final Map<String, Map<String, List<String>>> pushTokens = new ConcurrentHashMap<>();
    /** userId -> attribute -> value set by CHANGE_ATTRIBUTE. */
    public final Map<String, Map<String, String>> attributes = new ConcurrentHashMap<>();
    public final ApiServer http;
    private ServerSocket serverSocket;

    public SignalingServer(ApiServer http) {
        this.http = http;
    }

    /** Registers the handler of a request type; a later call for the same type replaces it. */
    public void on(RequestType type, Handler h) {
        handlers.put(type.code, h);
    }

    /** The handler registered for a request type, or null. */
    public Handler handler(RequestType type) {
        return handlers.get(type.code);
    }

    public String issueToken(String userId) {
        return issueToken(userId, 1);
    }

    /** A new access token naming userId of projectId; AUTHEN with any other token is refused. */
    public String issueToken(String userId, int projectId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, json("userId", userId, "projectId", projectId));
        return token;
    }

    /** {userId, projectId} of a token this server issued, or null. */
    public JSONObject tokenInfo(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** The authenticated connections of a user. */
    public List<Conn> connsOf(String userId) {
        List<Conn> list = new ArrayList<>();
        for (Conn c : conns) {
            if (userId.equals(c.userId)) {
                list.add(c);
            }
        }
        return list;
    }

    /** Sends the frame to every connection of the user; returns how many got it. */
    public int pushToUser(String userId, RequestType type, JSONObject body) {
        int n = 0;
        for (Conn c : connsOf(userId)) {
            n += c.send(type, body) ? 1 : 0;
        }
        return n;
    }

    /** Pushes a topic message (SUBSCRIBE_FROM_SERVER) from fromUserId to every connection of toUser. */
    public int publishTopic(String toUser, String fromUserId, JSONObject message) throws JSONException {
        JSONObject m = new JSONObject(message.toString());
        m.put("userId", fromUserId);
        return pushToUser(toUser, RequestType.SUBSCRIBE_FROM_SERVER, json("message", m));
    }

    /** Sends PING to every connection of the user. */
    public int ping(String userId) {
        return pushToUser(userId, RequestType.PING, new JSONObject());
    }

    /** Closes the user's connections from the server side (the client sees a dropped socket). */
    public void dropUser(String userId) {
        for (Conn c : connsOf(userId)) {
            c.close();
        }
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** Installs the handlers and starts listening on 127.0.0.1, port setting stubs.server.port or 0. */
    public SignalingServer start() throws Exception {
        installCore();
        ConversationArea.install(this, http);
        MessageArea.install(this, http);
        CallArea.install(this, http);
        RoomArea.install(this, http);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.server.keystore", "stubs/server/localhost.p12"))) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        serverSocket = ssl.getServerSocketFactory().createServerSocket(
                Integer.getInteger("stubs.server.port", 0), 50, InetAddress.getByName("127.0.0.1"));
        thread("signaling-accept", () -> {
            while (!serverSocket.isClosed()) {
                try {
                    Conn c = new Conn(serverSocket.accept());
                    conns.add(c);
                    thread("signaling-conn", () -> serve(c));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return this;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Conn c : conns) {
            c.close();
        }
        if (http != null) {
            http.stop();
        }
    }

    private void serve(Conn c) {
        try (DataInputStream in = new DataInputStream(c.socket.getInputStream())) {
            while (true) {
                in.readShort();
                int length = in.readInt();
                short type = in.readShort();
                byte[] b = new byte[Math.max(length, 0)];
                in.readFully(b);
                JSONObject body = length > 0 ? new JSONObject(new String(b, StandardCharsets.UTF_8)) : new JSONObject();
                Handler h = handlers.get(type);
                if (h == null || (c.userId == null && type != RequestType.AUTHEN.code)) {
                    System.err.println("stand-in server: no answer to type " + type + " " + body);
                    continue;
                }
                try {
                    h.handle(c, body);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException | JSONException e) {
            // connection closed
        } finally {
            conns.remove(c);
            c.close();
        }
    }

    private void installCore() {
        on(RequestType.AUTHEN, (c, b) -> {
            JSONObject user = tokens.get(b.optString("accesstoken"));
            if (user == null) {
                c.reply(RequestType.AUTHEN, b, 1, json("message", "Invalid access token"));
                return;
            }
            c.deviceId = b.optString("deviceId");
            c.sessionId = b.optString("sessionId");
            c.projectId = user.getInt("projectId");
            c.userId = user.getString("userId");
            c.reply(RequestType.AUTHEN, b, 0, user);
        });
        on(RequestType.PING, (c, b) -> c.pings.incrementAndGet());
        on(RequestType.PUSH_DEVICE_TOKEN_REGISTER, (c, b) -> {
            Map<String, List<String>> byPackage = pushTokens.computeIfAbsent(c.userId, k -> new ConcurrentHashMap<>());
            String token = b.getString("deviceToken");
            if (b.optBoolean("deleteOthers")) {
                JSONArray packages = b.optJSONArray("packageNames");
                for (int i = 0; packages != null && i < packages.length(); i++) {
                    byPackage.remove(packages.getString(i));
                }
                byPackage.remove(b.getString("packageName"));
            }
            List<String> list = byPackage.computeIfAbsent(b.getString("packageName"), k -> new CopyOnWriteArrayList<>());
            boolean known = list.contains(token);
            if (!known) {
                list.add(token);
            }
            c.reply(RequestType.PUSH_DEVICE_TOKEN_REGISTER, b, known ? 2 : 0, null);
        });
        on(RequestType.PUSH_DEVICE_TOKEN_UNREGISTER, (c, b) -> {
            List<String> list = pushTokens.getOrDefault(c.userId, Map.of()).get(b.getString("packageName"));
            boolean removed = list != null && list.remove(b.getString("deviceToken"));
            c.reply(RequestType.PUSH_DEVICE_TOKEN_UNREGISTER, b, removed ? 0 : 2,
                    json("projectId", c.projectId, "userId", c.userId));
        });
        on(RequestType.CUSTOM_MESSAGE, (c, b) -> {
            int n = pushToUser(b.getString("toUser"), RequestType.CUSTOM_MESSAGE_FROM_SERVER,
                    json("fromUser", c.userId, "message", b.getJSONObject("message")));
            c.reply(RequestType.CUSTOM_MESSAGE, b, n > 0 ? 0 : 1, n > 0 ? null : json("message", "User is not online"));
        });
        on(RequestType.CHANGE_ATTRIBUTE, (c, b) -> {
            attributes.computeIfAbsent(c.userId, k -> new ConcurrentHashMap<>())
                    .put(b.getString("attribute"), b.getString("value"));
            c.reply(RequestType.CHANGE_ATTRIBUTE, b, 0, json("message", "Success"));
        });
    }

    /** A JSONObject of key, value pairs. */
    public static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
