/*
 * Central SDK client: it owns the device id, the socket connection and per-client maps of calls,
 * rooms, conversations and pending callbacks. connect and disconnect run on the single scheduler
 * thread, either wiring a new SocketThread and PacketHandler into the PacketSender and PingThread
 * or tearing them down. Request methods take a fresh id from CallState.requestCounter under
 * CallState.lock and store the listener under it, StatusListeners in CallState.listeners and
 * CallbackListeners in callbacksByRequestId. They then enqueue a SignalingRequest or hand off to
 * MilatroRequests. Local conversation reads query ConversationDatabase on the scheduler, and the
 * live-chat profile, token and ticket calls are one-off Volley GETs.
 */
package com.milatro;

import callbacks.ErrorNotifier;
import callbacks.IdPrefixBuilder;
import callbacks.KeyBuilder;
import callbacks.ParamSetter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.connection.PacketHandler;
import app.connection.PacketSender;
import app.connection.PingThread;
import app.connection.SocketThread;
import app.media.ApiConfig;
import app.media.CallState;
import app.media.MediaUtils;
import app.media.ServerList;
import app.media.MilatroRequests;
import app.media.TokenStorage;
import app.order.ConversationDatabase;
import app.order.ConversationUpdateSorter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationFilter;
import com.milatro.messaging.ConversationOptions;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import com.milatro.messaging.listeners.UserTypingEventListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import pending.NameValue;

import signaling.RequestType;
import signaling.SignalingRequest;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MilatroClient {
   /**
    * Static, so every MilatroClient in the process shares it; disconnect() on any client empties
    * it for all of them.
    */
   public static final ConcurrentHashMap<Integer, MilatroRoom> roomsById = new ConcurrentHashMap<>();
   /**
    * Single-threaded, so every task posted here runs one at a time in submission order. For
    * example, a disconnect posted after a connect runs after it.
    */
   public final ScheduledExecutorService scheduler;
   /**
    * Calls of the two call types are each indexed twice, once by int id and once by call id
    * string, and disconnect clears all four maps.
    */
   public final ConcurrentHashMap<Integer, MilatroCall> callsByIntId = new ConcurrentHashMap<>();
   public final ConcurrentHashMap<Integer, MilatroCall2> call2sByIntId = new ConcurrentHashMap<>();
   public final ConcurrentHashMap<String, MilatroCall> callsByCallId = new ConcurrentHashMap<>();
   public final ConcurrentHashMap<String, MilatroCall2> call2sByCallId = new ConcurrentHashMap<>();
   /**
    * Cleared by disconnect, together with the call and room maps.
    */
   public final ConcurrentHashMap<String, SignalingRequest> pendingRequests = new ConcurrentHashMap<>();
   /**
    * Per signal id FIFO of non-sdp signaling, built by queueSignaling. disconnect leaves it as it
    * is.
    */
   public final ConcurrentHashMap<String, LinkedBlockingQueue<NameValue>> queuedMessages = new ConcurrentHashMap<>();
   /**
    * Holds only the latest sdp entry per signal id, written by queueSignaling.
    */
   public final ConcurrentHashMap<String, NameValue> signalingByCallId = new ConcurrentHashMap<>();
   /**
    * createConversation stores each new conversation here under its local id before the request is
    * sent.
    */
   public final ConcurrentHashMap<String, Conversation> conversationsById = new ConcurrentHashMap<>();
   /**
    * CallbackListeners keyed by request id. The conversation, chat request, unread and live-chat
    * methods store theirs here, while StatusListeners go to CallState.listeners. disconnect does
    * not clear this map.
    */
   public final ConcurrentHashMap<Integer, CallbackListener> callbacksByRequestId = new ConcurrentHashMap<>();
   public final ConcurrentHashMap<Integer, Message> messagesByRequestId = new ConcurrentHashMap<>();
   public final ConcurrentHashMap<Integer, MilatroVideoTrack> videoTracksById = new ConcurrentHashMap<>();
   /**
    * Cleared by disconnect, as is the static roomsById.
    */
   public final ConcurrentHashMap<String, MilatroRoom> roomsByName = new ConcurrentHashMap<>();
   public final ConcurrentHashMap<String, ChatRequest> chatRequestsById = new ConcurrentHashMap<>();
   /**
    * Read by isConnected. Each of the three push-token methods reports error -1 while it is false.
    */
   public boolean connected;
   /**
    * Set by the first connect task and cleared at the end of disconnect. While it is true, a
    * further connect does nothing.
    */
   public boolean alreadyConnected;
   public String accessToken;
   public boolean reconnecting;
   public int retryCount;
   /**
    * While null, createConversation and getConversationByUserId report error -1, and
    * getConversation skips the local database.
    */
   public String userId;
   public Context context;
   public PingThread pingThread;
   public PacketSender packetSender;
   public SocketThread socketConnection;
   public MilatroConnectionListener connectionListener;
   /**
    * Index into ServerList.addresses. Each connect that proceeds sets it to 0.
    */
   public int serverIndex;
   public String sessionId;
   public ChangeEventListener changeEventListener;
   public UserTypingEventListener userTypingListener;
   public LiveChatEventListener liveChatEventListener;
   /**
    * Loaded from the app's private preferences by the constructor, or created and saved there on
    * first run. It prefixes the local ids of new conversations.
    */
   public String deviceId;
   /**
    * Read by getProjectId and used in the user name that unregisterPushToken stores.
    */
   public int projectId;

   /**
    * Needs a Context for preferences, the database and Volley. The packet sender and ping thread
    * are created here but not started.
    */
   public MilatroClient(Context context) {
      this.context = context;
      this.scheduler = Executors.newSingleThreadScheduledExecutor();
      // The device id lives in private preferences, so it is created once and reused across
      // launches of the app.
      SharedPreferences prefs = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
      this.deviceId = prefs.getString("device_id", null);
      if (this.deviceId == null) {
         // First run only: "android-" plus a random UUID, that is 8 characters of prefix and 36 of
         // UUID text, 44 characters in all.
         this.deviceId = IdPrefixBuilder.newBuilder("android-").append(UUID.randomUUID().toString()).toString();
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString("device_id", this.deviceId);
         // commit writes synchronously, so the id is stored before the constructor returns.
         editor.commit();
      }

      // connect starts the sender and points both the sender and the ping thread at the socket.
      this.packetSender = new PacketSender(this);
      this.pingThread = new PingThread();
      // Called for its effect; the returned instance is not kept.
      ConversationDatabase.getInstance(context);
   }

   /**
    * The assignment is posted to the scheduler. It therefore takes effect after any earlier task
    * there, and the field may still hold the old listener right after this returns.
    */
   public void setConnectionListener(final MilatroConnectionListener listener) {
      this.scheduler.execute(new Runnable() {
         public final void run() {
            MilatroClient.this.connectionListener = listener;
         }
      });
   }

   /**
    * Assigned directly on the caller's thread, unlike setConnectionListener; the same holds for
    * the next two setters.
    */
   public void setChangeEventListener(ChangeEventListener listener) {
      this.changeEventListener = listener;
   }

   public void setUserTypingEventListener(UserTypingEventListener listener) {
      this.userTypingListener = listener;
   }

   public void setLiveChatEventListener(LiveChatEventListener listener) {
      this.liveChatEventListener = listener;
   }

   public boolean isConnected() {
      return this.connected;
   }

   public boolean isAlreadyConnected() {
      return this.alreadyConnected;
   }

   public final Context getContext() {
      return this.context;
   }

   public final ConcurrentHashMap<String, MilatroCall> getCallsByCallId() {
      return this.callsByCallId;
   }

   public final ConcurrentHashMap<String, MilatroCall2> getCall2sByCallId() {
      return this.call2sByCallId;
   }

   public final ScheduledExecutorService getScheduler() {
      return this.scheduler;
   }

   public String getUserId() {
      return this.userId;
   }

   public int getProjectId() {
      return this.projectId;
   }

   /**
    * Returns at once and does its work on the scheduler. Only the first call after construction or
    * after disconnect does anything, because alreadyConnected stays true until disconnect resets
    * it.
    */
   public void connect(final String token) {
      this.scheduler.execute(new Runnable() {
         public final void run() {
            if (!MilatroClient.this.alreadyConnected) {
               MilatroClient.this.alreadyConnected = true;
               // ServerList.addresses is process-wide. When setHost has not filled it, a built-in
               // default on port 9879 is added and then used.
               if (ServerList.addresses.isEmpty()) {
                  ServerList.addresses.add(new SocketAddress("v1.milatro.com", 9879, "v1.milatro.com"));
               }

               // Only the first entry is tried here, and serverIndex is reset to match it.
               SocketAddress remoteAddress = ServerList.addresses.get(0);
               MilatroClient.this.serverIndex = 0;
               MilatroClient.this.accessToken = token;
               boolean hasIpv4 = false;
               // Starts as the configured host name and is used as-is when resolution or the
               // address-family choice below finds nothing better.
               String remoteHost = remoteAddress.getIp();
               String ipv4 = "";
               String ipv6 = "";

               try {
                  // The loop overwrites, so with several results the last IPv4 and the last IPv6
                  // address win. A lookup failure is printed and both strings stay empty.
                  InetAddress[] resolved = InetAddress.getAllByName(remoteAddress.getIp());
                  if (resolved != null) {
                     for (InetAddress address : resolved) {
                        if (address != null) {
                           if (address instanceof Inet4Address) {
                              ipv4 = address.getHostAddress();
                           } else if (address instanceof Inet6Address) {
                              ipv6 = address.getHostAddress();
                           }
                        }
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               try {
                  // Scans every local interface address to decide whether the device has usable
                  // IPv4. A failure part-way keeps whatever hasIpv4 was found so far.
                  Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                  if (networkInterfaces != null) {
                     while(networkInterfaces.hasMoreElements()) {
                        Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                        if (inetAddresses != null) {
                           while(inetAddresses.hasMoreElements()) {
                              InetAddress localAddress = inetAddresses.nextElement();
                              String hostAddress = localAddress.getHostAddress();
                              if (hostAddress != null && !localAddress.isLoopbackAddress() && hostAddress.length() < 17) {
                                 hasIpv4 = true;
                              }
                           }
                        }
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // Prefer the server's IPv4 address when the device has a local IPv4 address, IPv6 otherwise.
               if (hasIpv4) {
                  // An empty ipv4 or ipv6 string leaves remoteHost as the host name. For example,
                  // a server with only IPv6 seen from an IPv4 device is reached by name.
                  if (ipv4.length() > 0) {
                     remoteHost = ipv4;
                  }
               } else if (ipv6.length() > 0) {
                  remoteHost = ipv6;
               }

               // disconnect sets both to null, so a connect after it builds new ones.
               if (MilatroClient.this.packetSender == null) {
                  MilatroClient.this.packetSender = new PacketSender(MilatroClient.this);
               }

               if (MilatroClient.this.pingThread == null) {
                  MilatroClient.this.pingThread = new PingThread();
               }

               // Each connect gets a new handler and socket thread. The sender and ping thread are
               // pointed at this socket before it starts.
               PacketHandler packetHandler = new PacketHandler(MilatroClient.this);
               // Connects to the chosen host on the entry's port, passing along the entry's
               // sslAcceptedIP.
               MilatroClient.this.socketConnection = new SocketThread(packetHandler, remoteHost, remoteAddress.getPort(), true, remoteAddress.getSslAcceptedIP());
               MilatroClient.this.packetSender.connection = MilatroClient.this.socketConnection;
               MilatroClient.this.pingThread.connection = MilatroClient.this.socketConnection;

               try {
                  // Started only while its running flag is false; a failure is printed and the
                  // socket still starts. pingThread gets the connection but is not started in this
                  // method.
                  if (!MilatroClient.this.packetSender.running) {
                     MilatroClient.this.packetSender.start();
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               try {
                  MilatroClient.this.socketConnection.start();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

         }
      });
   }

   /**
    * Returns at once, and the teardown runs on the scheduler after any task already queued there,
    * such as a pending connect. Conversations, queued signaling and stored callbacks are kept.
    */
   public void disconnect() {
      this.scheduler.execute(new Runnable() {
         public final void run() {
            MilatroClient.this.callsByCallId.clear();
            MilatroClient.this.call2sByCallId.clear();
            MilatroClient.this.call2sByIntId.clear();
            MilatroClient.this.callsByIntId.clear();
            MilatroClient.this.pendingRequests.clear();
            MilatroClient.roomsById.clear();
            MilatroClient.this.roomsByName.clear();
            // Teardown holds CallState.sendLock, so it cannot interleave with other code that
            // holds the same lock.
            synchronized(CallState.sendLock) {
               if (MilatroClient.this.packetSender != null) {
                  MilatroClient.this.packetSender.running = false;
                  // Wakes the sender from take() so it sees running and ends.
                  MilatroClient.this.packetSender.interrupt();
                  // With packetSender null, each method here that enqueues directly skips the
                  // enqueue. Such requests made after disconnect are dropped without a callback
                  // until connect builds a new sender.
                  MilatroClient.this.packetSender = null;
               }

               if (MilatroClient.this.pingThread != null) {
                  MilatroClient.this.pingThread.running = false;
                  // The ping thread is only flagged to stop and dropped; it is not interrupted.
                  MilatroClient.this.pingThread = null;
               }

               if (MilatroClient.this.socketConnection != null) {
                  if (MilatroClient.this.socketConnection.handler != null) {
                     // Automatic reconnect is switched off before the streams close.
                     MilatroClient.this.socketConnection.handler.autoReconnect = false;
                  }

                  // Streams are closed only when the socket reports ready; otherwise the socket
                  // thread is just dropped.
                  if (MilatroClient.this.socketConnection.isReady()) {
                     MilatroClient.this.socketConnection.closeStreams();
                  }

                  MilatroClient.this.socketConnection = null;
               }
            }

            // Reset last, so a connect queued after this task starts from a clean state.
            MilatroClient.this.alreadyConnected = false;
            MilatroClient.this.reconnecting = false;
         }
      });
   }

   /**
    * Buffers signaling per signal id. An "sdp" entry replaces any earlier sdp for the same id, so
    * only the latest is kept; every other entry is appended to that id's FIFO queue, which is
    * created on first use.
    */
   public final void queueSignaling(String signalId, NameValue nv) {
      LinkedBlockingQueue<NameValue> pendingQueue;
      if (nv.name.equals("sdp")) {
         this.signalingByCallId.put(signalId, nv);
      } else if ((pendingQueue = this.queuedMessages.get(signalId)) == null) {
         pendingQueue = new LinkedBlockingQueue<>();
         pendingQueue.add(nv);
         this.queuedMessages.put(signalId, pendingQueue);
      } else {
         pendingQueue.add(nv);
      }

   }

   /**
    * The listener may be null. When not connected, or when the token is blank, it gets error -1
    * and nothing is sent. Otherwise the token is saved as registering and MilatroRequests sends
    * it.
    */
   public void registerPushToken(String token, final StatusListener listener) {
      if (!this.isConnected()) {
         if (listener != null) {
            ErrorNotifier.notifyError(-1, "MilatroClient not connected.", listener);
         }

      } else if (token != null && token.trim().length() != 0) {
         String packageName = this.context.getPackageName();
         // The key is "push_register_" plus the app's package name, so each package keeps its own
         // saved token.
         String key = KeyBuilder.build("push_register_", packageName);
         // Saved with state "registering" before the request goes out.
         TokenStorage.getInstance(this.context).saveToken(key, token, "registering");
         int requestId;
         // Request ids come from one shared counter bumped under CallState.lock, so each is
         // unique across all request types: requestCounter 41 gives request id 42 and leaves it at
         // 42.
         synchronized(CallState.lock) {
            CallState.requestCounter = requestId = CallState.requestCounter + 1;
         }

         if (listener != null) {
            // StatusListeners go to the shared CallState.listeners under the request id. Without a
            // listener, the id is still used for the request.
            CallState.listeners.put(requestId, listener);
         }

         // The request id travels with the request, so the stored listener can be matched to it.
         MilatroRequests.registerPushDeviceToken(this, token, packageName, requestId);
      } else {
         if (listener != null) {
            ErrorNotifier.notifyError(-1, "Device token can not empty", listener);
         }

      }
   }

   /**
    * Same checks and saved state as registerPushToken, but the request is built here with
    * deleteOthers set and an optional packageNames list.
    */
   public void registerPushTokenAndDeleteOthers(String token, List<String> packageNames, final StatusListener listener) {
      if (!this.isConnected()) {
         if (listener != null) {
            ErrorNotifier.notifyError(-1, "MilatroClient not connected.", listener);
         }

      } else if (token != null && token.trim().length() != 0) {
         String packageName = this.context.getPackageName();
         String key = KeyBuilder.build("push_register_", packageName);
         TokenStorage.getInstance(this.context).saveToken(key, token, "registering");
         int requestId;
         synchronized(CallState.lock) {
            CallState.requestCounter = requestId = CallState.requestCounter + 1;
         }

         if (listener != null) {
            CallState.listeners.put(requestId, listener);
         }

         SignalingRequest request = new SignalingRequest(RequestType.PUSH_DEVICE_TOKEN_REGISTER);
         request.put("requestId", requestId);
         request.put("deviceType", 2);
         request.put("production", Boolean.TRUE);
         request.put("voip", Boolean.TRUE);
         request.put("packageName", packageName);
         request.put("deviceToken", token);
         request.put("deleteOthers", Boolean.TRUE);
         // A null or empty list leaves the packageNames key out; otherwise the names are copied in
         // order.
         if (packageNames != null && packageNames.size() > 0) {
            JSONArray array = new JSONArray();

            for(int i = 0; i < packageNames.size(); ++i) {
               array.put(packageNames.get(i));
            }

            request.put("packageNames", array);
         }

         // With no packet sender the request is not sent, and the listener is not called from
         // here.
         if (this.packetSender != null && !MediaUtils.isBlank(token)) {
            this.packetSender.enqueue(request);
         }
      } else {
         if (listener != null) {
            ErrorNotifier.notifyError(-1, "Device token can not empty", listener);
         }

      }
   }

   /**
    * Besides sending the request, appends a record of the token to the "push_unregister" JSON
    * array kept in TokenStorage.
    */
   public void unregisterPushToken(String token, final StatusListener listener) {
      if (!this.isConnected()) {
         if (listener != null) {
            ErrorNotifier.notifyError(-1, "MilatroClient not connected.", listener);
         }

      } else if (token != null && token.trim().length() != 0) {
         String packageName = this.context.getPackageName();
         // For example, package "com.example.app", project 7 and user "u1" give
         // "com.example.app.7.u1". A null userId gives "null" in that place.
         String userName = packageName + "." + this.projectId + "." + this.userId;
         // Called before TokenStorage.prefs and TokenStorage.editor are used; its result is not
         // kept.
         TokenStorage.getInstance(this.context);
         String storedTokens = TokenStorage.prefs.getString("push_unregister", null);
         JSONArray array = null;
         if (storedTokens != null) {
            // If the stored text does not parse, array stays null and nothing is written back, but
            // the request is still sent.
            try {
               array = new JSONArray(storedTokens);
               JSONObject json = new JSONObject();
               json.put("token", token);
               json.put("user_id", this.userId);
               json.put("project_id", this.projectId);
               json.put("user_name", userName);
               array.put(json);
            } catch (JSONException e) {
               e.printStackTrace();
            }
         } else {
            array = new JSONArray();
            JSONObject json = new JSONObject();

            try {
               json.put("token", token);
               json.put("user_id", this.userId);
               json.put("project_id", this.projectId);
               json.put("user_name", userName);
               array.put(json);
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }

         if (array != null) {
            // Written with commit, so the record is stored synchronously before the request id is
            // taken.
            TokenStorage.editor.putString("push_unregister", array.toString());
            TokenStorage.editor.commit();
         }

         int requestId;
         synchronized(CallState.lock) {
            CallState.requestCounter = requestId = CallState.requestCounter + 1;
         }

         if (listener != null) {
            CallState.listeners.put(requestId, listener);
         }

         MilatroRequests.unregisterPushDeviceToken(this, token, packageName, this.userId, this.projectId, requestId);
      } else {
         if (listener != null) {
            ErrorNotifier.notifyError(-1, "Device token can not empty", listener);
         }

      }
   }

   /**
    * No connection check: with no packet sender the request is not sent and the listener is not
    * called.
    */
   public void sendCustomMessage(String userId, JSONObject message, StatusListener listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      if (listener != null) {
         CallState.listeners.put(requestId, listener);
      }

      SignalingRequest request = new SignalingRequest(RequestType.CUSTOM_MESSAGE);
      ParamSetter.fillParams(requestId, request, "requestId", "toUser", userId);
      request.put("message", message);
      if (this.packetSender != null) {
         this.packetSender.enqueue(request);
      }

   }

   /**
    * No connection check. The listener is stored before enqueueing and is not called from here
    * when packetSender is null.
    */
   public void changeAttribute(String attribute, String value, StatusListener listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      if (listener != null) {
         CallState.listeners.put(requestId, listener);
      }

      SignalingRequest request = new SignalingRequest(RequestType.CHANGE_ATTRIBUTE);
      ParamSetter.fillParams(requestId, request, "requestId", "attribute", attribute);
      request.put("value", value);
      if (this.packetSender != null) {
         this.packetSender.enqueue(request);
      }

   }

   /**
    * Same as passing null options.
    */
   public void createConversation(List<User> participants, CallbackListener<Conversation> callback) {
      this.createConversation(participants, null, callback);
   }

   /**
    * Requires userId. The conversation is kept in conversationsById under a local id, and the
    * callback is stored under the request id, before the request is queued.
    */
   public void createConversation(List<User> participants, ConversationOptions options, CallbackListener<Conversation> callback) {
      String name = "";
      String creator = "";
      boolean isGroup = false;
      boolean isDistinct = false;
      String oaId = "";
      String customData = "";
      // The callback is used without a null check here, on the caller's thread.
      if (this.userId == null) {
         callback.onError(new MilatroError(-1, "MilatroClient has not connected yet."));
      } else {
         // Without options, the name, oaId, customData and creator are empty, and the conversation
         // is neither a group nor distinct.
         if (options != null) {
            name = options.getName();
            isGroup = options.isGroup();
            isDistinct = options.isDistinct();
            oaId = options.getOaId();
            customData = options.getCustomData();
            creator = options.getCreatorId();
         }

         // options.getName may return null, which becomes an empty name.
         if (name == null) {
            name = "";
         }

         boolean found = false;

         // The caller's list itself is changed. For example, [A, B] with current user C becomes
         // [A, B, C], and that same list object becomes conversation.participants.
         for(int i = 0; i < participants.size(); ++i) {
            User user = participants.get(i);
            String userId = user.getUserId();
            if (userId != null && userId.equals(this.userId)) {
               found = true;
               break;
            }
         }

         if (!found) {
            participants.add(new User(this.userId));
         }

         // Local id is deviceId + "-conversation-" + the current milliseconds. Two calls in the
         // same millisecond therefore share an id, and the later one replaces the earlier in
         // conversationsById.
         String localId = this.deviceId + "-conversation-" + System.currentTimeMillis();
         Conversation conversation = new Conversation();
         conversation.userId = this.userId;
         conversation.setName(name);
         conversation.group = isGroup;
         conversation.distinct = isDistinct;
         conversation.participants = participants;
         conversation.localId = localId;
         conversation.oaId = oaId;
         conversation.customData = customData;
         conversation.creatorId = creator;
         this.conversationsById.put(localId, conversation);
         int requestId;
         synchronized(CallState.lock) {
            CallState.requestCounter = requestId = CallState.requestCounter + 1;
         }

         this.callbacksByRequestId.put(requestId, callback);
         SignalingRequest request = new SignalingRequest(RequestType.CHAT_CREATE_CONVERSATION);
         request.put("requestId", requestId);
         request.put("localDbId", conversation.getLocalId());
         request.put("distinct", conversation.isDistinct());
         request.put("isGroup", conversation.isGroup());
         name = conversation.getName();
         if (name == null) {
            name = "";
         }

         request.put("name", name);
         JSONArray jsonParticipants = new JSONArray();
         JSONArray userIds = new JSONArray();
         String clientId = conversation.getClientId();

         for (User user : conversation.getParticipants()) {
            String userId = user.getUserId();
            JSONObject participant = new JSONObject();

            try {
               participant.put("userId", userId);
               participant.put("display_name", user.getName());
               participant.put("avatar_url", user.getAvatarUrl());
               jsonParticipants.put(participant);
            } catch (JSONException e) {
               e.printStackTrace();
            }

            // A participant whose id equals the conversation's client id is left out of
            // participants but still listed in participantsInfo. When either id is null, the user
            // is included.
            if (userId == null || clientId == null || !userId.equals(clientId)) {
               userIds.put(user.getUserId());
            }
         }

         request.put("participants", userIds);
         request.put("participantsInfo", jsonParticipants);
         request.put("oaId", conversation.getOaId());
         request.put("customData", conversation.getCustomData());
         request.put("creatorId", conversation.getCreator());
         // When packetSender is null, the conversation stays in conversationsById and the callback
         // is not called from here.
         if (this.packetSender != null) {
            this.packetSender.enqueue(request);
         }
      }

   }

   public void getLocalConversations(String userId, CallbackListener<List<Conversation>> listener) {
      this.getLocalConversations(userId, null, listener);
   }

   /**
    * Runs on the scheduler. One SQL row per conversation-member pair, ordered by conversation_id,
    * is folded into Conversation objects, which are then sorted and passed to the listener. A
    * non-null oaId restricts the rows to that account.
    */
   public void getLocalConversations(final String userId, final String oaId, final CallbackListener<List<Conversation>> listener) {
      this.scheduler.execute(new Runnable() {
         public final void run() {
            // The listener is called without a null check here, unlike in the result branch below.
            if (userId == null) {
               listener.onError(new MilatroError(-1, "User id is null."));
            } else {
               List<Conversation> conversations;
               if (oaId != null) {
                  ConversationDatabase db = ConversationDatabase.getInstance(MilatroClient.this.context);
                  conversations = new ArrayList<>();
                  // The LEFT JOIN keeps conversations that have no member rows. The ORDER BY keeps
                  // each conversation's rows adjacent, which the folding loop relies on.
                  String query = (new StringBuilder("SELECT conversations.*, members.* FROM ")).append("conversations").append(" LEFT JOIN (").append("SELECT participants.conversation_id,participants.user_id,participants.role,users.* ").append(" FROM ").append("participants").append(" LEFT JOIN ").append("users").append(" ON ").append("participants").append(".").append("user_id").append(" = ").append("users").append(".").append("user_id").append(") AS members ON ").append("conversations").append(".").append("conversation_id").append(" = members.").append("conversation_id").append(" WHERE ").append("conversations").append(".").append("user_id").append(" = ?").append(" AND ").append("conversations").append(".").append("oa_id").append(" = ?").append(" ORDER BY ").append("conversations").append(".").append("conversation_id").append(", members.").append("user_id").append(" ASC").toString();
                  String[] selectionArgs = new String[]{userId, oaId};
                  Cursor cursor = db.database.rawQuery(query, selectionArgs);
                  if (cursor != null) {
                     if (cursor.moveToFirst()) {
                        do {
                           // Indexes follow the SELECT: columns 0 to 28 are the conversation, 30
                           // is the member's user_id, 31 its role, and 34 and 35 the name and
                           // avatar from users. A column added to conversations shifts them all.
                           String conversationId = cursor.getString(2);
                           String participantId = cursor.getString(30);
                           Conversation conversation;
                           // An id equal to the last conversation built means another member row.
                           // For example, rows (c1,A), (c1,B), (c2,A) give c1 with members A and
                           // B, and c2 with A.
                           if (conversations.size() > 0 && conversationId.equals((conversation = conversations.get(conversations.size() - 1)).getId())) {
                              User user = new User(participantId);
                              user.setRole(User.Role.getRole(cursor.getString(31)));
                              user.setName(cursor.getString(34));
                              user.setAvatarUrl(cursor.getString(35));
                              conversation.addParticipant(user);
                           } else {
                              conversation = new Conversation();
                              conversation.dbId = cursor.getInt(0);
                              conversation.localId = cursor.getString(1);
                              conversation.id = conversationId;
                              conversation.setName(cursor.getString(3));
                              conversation.group = cursor.getInt(4) == 1;
                              conversation.distinct = cursor.getInt(5) == 1;
                              conversation.userId = cursor.getString(6);
                              conversation.createdAt = cursor.getLong(7);
                              conversation.lastMessageId = cursor.getString(8);
                              conversation.lastMessageText = cursor.getString(9);
                              conversation.lastMessageType = Message.Type.getType(cursor.getInt(10));
                              conversation.unreadCount = cursor.getInt(11);
                              conversation.creatorId = cursor.getString(12);
                              conversation.lastMessageTime = cursor.getLong(13);
                              conversation.lastMessageState = Message.State.getState(cursor.getInt(14));
                              conversation.type = Conversation.Type.getType(cursor.getInt(15));
                              conversation.state = Conversation.State.getState(cursor.getInt(16));
                              conversation.lastSeq = cursor.getInt(17);
                              conversation.lastMessageJson = cursor.getString(18);
                              conversation.updatedAt = cursor.getLong(19);
                              conversation.lastSenderId = cursor.getString(20);
                              conversation.lastMsgSeqReceived = cursor.getLong(21);
                              conversation.pinnedMsgId = cursor.getString(22);
                              conversation.channelType = Conversation.ChannelType.getType(cursor.getInt(23));
                              conversation.ended = cursor.getInt(24) == 1;
                              conversation.oaId = cursor.getString(25);
                              conversation.customData = cursor.getString(26);
                              conversation.lastSenderAvatarUrl = cursor.getString(27);
                              conversation.lastSenderName = cursor.getString(28);
                              ArrayList<User> participants = new ArrayList<>();
                              User participant = new User(participantId);
                              participant.setRole(User.Role.getRole(cursor.getString(31)));
                              participant.setName(cursor.getString(34));
                              participant.setAvatarUrl(cursor.getString(35));
                              participants.add(participant);
                              conversation.participants = participants;
                              conversations.add(conversation);
                           }
                        } while(cursor.moveToNext());
                     }

                     if (!cursor.isClosed()) {
                        cursor.close();
                     }
                  }

                  // Sorting comes after folding, because the folding needs the SQL order by
                  // conversation_id.
                  Collections.sort(conversations, new ConversationUpdateSorter());
               } else {
                  ConversationDatabase db = ConversationDatabase.getInstance(MilatroClient.this.context);
                  conversations = new ArrayList<>();
                  // Without oaId only user_id filters the rows, and official-account conversations
                  // are filtered in the loop below.
                  String query = (new StringBuilder("SELECT conversations.*, members.* FROM ")).append("conversations").append(" LEFT JOIN (").append("SELECT participants.conversation_id,participants.user_id,participants.role,users.* ").append(" FROM ").append("participants").append(" LEFT JOIN ").append("users").append(" ON ").append("participants").append(".").append("user_id").append(" = ").append("users").append(".").append("user_id").append(") AS members ON ").append("conversations").append(".").append("conversation_id").append(" = members.").append("conversation_id").append(" WHERE ").append("conversations").append(".").append("user_id").append(" = ?").append(" ORDER BY ").append("conversations").append(".").append("conversation_id").append(", members.").append("user_id").append(" ASC").toString();
                  String[] selectionArgs = new String[]{userId};
                  Cursor cursor = db.database.rawQuery(query, selectionArgs);
                  if (cursor != null) {
                     if (cursor.moveToFirst()) {
                        do {
                           String conversationId = cursor.getString(2);
                           String participantId = cursor.getString(30);
                           Conversation conversation;
                           if (conversations.size() > 0 && conversationId.equals((conversation = conversations.get(conversations.size() - 1)).getId())) {
                              User user = new User(participantId);
                              user.setRole(User.Role.getRole(cursor.getString(31)));
                              user.setName(cursor.getString(34));
                              user.setAvatarUrl(cursor.getString(35));
                              conversation.addParticipant(user);
                           } else {
                              conversation = new Conversation();
                              conversation.dbId = cursor.getInt(0);
                              conversation.localId = cursor.getString(1);
                              conversation.id = conversationId;
                              conversation.setName(cursor.getString(3));
                              conversation.group = cursor.getInt(4) == 1;
                              conversation.distinct = cursor.getInt(5) == 1;
                              conversation.userId = cursor.getString(6);
                              conversation.createdAt = cursor.getLong(7);
                              conversation.lastMessageId = cursor.getString(8);
                              conversation.lastMessageText = cursor.getString(9);
                              conversation.lastMessageType = Message.Type.getType(cursor.getInt(10));
                              conversation.unreadCount = cursor.getInt(11);
                              String creatorId = cursor.getString(12);
                              conversation.creatorId = creatorId;
                              conversation.lastMessageTime = cursor.getLong(13);
                              conversation.lastMessageState = Message.State.getState(cursor.getInt(14));
                              conversation.type = Conversation.Type.getType(cursor.getInt(15));
                              conversation.state = Conversation.State.getState(cursor.getInt(16));
                              conversation.lastSeq = cursor.getInt(17);
                              conversation.lastMessageJson = cursor.getString(18);
                              conversation.updatedAt = cursor.getLong(19);
                              conversation.lastSenderId = cursor.getString(20);
                              conversation.lastMsgSeqReceived = cursor.getLong(21);
                              conversation.pinnedMsgId = cursor.getString(22);
                              conversation.channelType = Conversation.ChannelType.getType(cursor.getInt(23));
                              conversation.ended = cursor.getInt(24) == 1;
                              String conversationOaId = cursor.getString(25);
                              conversation.oaId = conversationOaId;
                              conversation.customData = cursor.getString(26);
                              conversation.lastSenderAvatarUrl = cursor.getString(27);
                              conversation.lastSenderName = cursor.getString(28);
                              ArrayList<User> participants = new ArrayList<>();
                              User participant = new User(participantId);
                              participant.setRole(User.Role.getRole(cursor.getString(31)));
                              participant.setName(cursor.getString(34));
                              participant.setAvatarUrl(cursor.getString(35));
                              participants.add(participant);
                              conversation.participants = participants;
                              // Conversations of an official account are only listed for their creator.
                              if (MediaUtils.isBlank(conversationOaId) || creatorId.equals(userId)) {
                                 // A skipped conversation is never added to the list. Each further
                                 // row of it therefore builds a new object and is skipped again,
                                 // so its members are not attached to the previous conversation.
                                 conversations.add(conversation);
                              }
                           }
                        } while(cursor.moveToNext());
                     }

                     if (!cursor.isClosed()) {
                        cursor.close();
                     }
                  }

                  Collections.sort(conversations, new ConversationUpdateSorter());
               }

               // An empty result is reported as error -3 rather than as an empty list.
               if (conversations.size() > 0) {
                  if (listener != null) {
                     listener.onSuccess(conversations);
                  }
               } else if (listener != null) {
                  listener.onError(new MilatroError(-3, "No conversation found."));
               }

            }
         }
      });
   }

   /**
    * Same folding as getLocalConversations, restricted to the given channel types and to either
    * ended or open conversations.
    */
   public void getLocalConversationsByChannelType(final String userId, final boolean ended, final List<Conversation.ChannelType> channelTypes, final CallbackListener<List<Conversation>> listener) {
      this.scheduler.execute(new Runnable() {
         public final void run() {
            if (userId == null) {
               listener.onError(new MilatroError(-1, "User id is null."));
            } else if (channelTypes == null) {
               listener.onError(new MilatroError(-1, "Channel type is null."));
            } else {
               String typeList = "";

               // Builds a comma list of the types' values; for example, values 1 and 3 give "1,3,"
               // and then "1,3" once the trailing comma is cut. The values are written into the
               // SQL text, not bound.
               for(int i = 0; i < channelTypes.size(); ++i) {
                  typeList = IdPrefixBuilder.newBuilder(typeList).append(channelTypes.get(i).getValue()).append(",").toString();
               }

               // An empty channelTypes list leaves typeList empty, so the query reads "in ()".
               // SQLite accepts that as matching nothing, and the listener gets error -3.
               if (!MediaUtils.isBlank(typeList)) {
                  typeList = typeList.substring(0, typeList.length() - 1);
               }

               ConversationDatabase db = ConversationDatabase.getInstance(MilatroClient.this.context);
               // Bound as the text "1" or "0".
               int endedValue = ended ? 1 : 0;
               List<Conversation> conversations = new ArrayList<>();
               String query = (new StringBuilder("SELECT conversations.*, members.* FROM ")).append("conversations").append(" LEFT JOIN (").append("SELECT participants.conversation_id,participants.user_id,participants.role,users.* ").append(" FROM ").append("participants").append(" LEFT JOIN ").append("users").append(" ON ").append("participants").append(".").append("user_id").append(" = ").append("users").append(".").append("user_id").append(") AS members ON ").append("conversations").append(".").append("conversation_id").append(" = members.").append("conversation_id").append(" WHERE ").append("conversations").append(".").append("user_id").append(" = ?").append(" AND ").append("conversations").append(".").append("type").append(" in (").append(typeList).append(") AND ").append("conversations").append(".").append("ended").append(" = ?").append(" ORDER BY ").append("conversations").append(".").append("conversation_id").append(", members.").append("user_id").append(" ASC").toString();
               String[] selectionArgs = new String[]{userId, String.valueOf(endedValue)};
               Cursor cursor = db.database.rawQuery(query, selectionArgs);
               if (cursor != null) {
                  if (cursor.moveToFirst()) {
                     do {
                        String conversationId = cursor.getString(2);
                        String participantId = cursor.getString(30);
                        Conversation conversation;
                        if (conversations.size() > 0 && conversationId.equals((conversation = conversations.get(conversations.size() - 1)).getId())) {
                           User user = new User(participantId);
                           user.setRole(User.Role.getRole(cursor.getString(31)));
                           user.setName(cursor.getString(34));
                           user.setAvatarUrl(cursor.getString(35));
                           conversation.addParticipant(user);
                        } else {
                           conversation = new Conversation();
                           conversation.dbId = cursor.getInt(0);
                           conversation.localId = cursor.getString(1);
                           conversation.id = conversationId;
                           conversation.setName(cursor.getString(3));
                           conversation.group = cursor.getInt(4) == 1;
                           conversation.distinct = cursor.getInt(5) == 1;
                           conversation.userId = cursor.getString(6);
                           conversation.createdAt = cursor.getLong(7);
                           conversation.lastMessageId = cursor.getString(8);
                           conversation.lastMessageText = cursor.getString(9);
                           conversation.lastMessageType = Message.Type.getType(cursor.getInt(10));
                           conversation.unreadCount = cursor.getInt(11);
                           conversation.creatorId = cursor.getString(12);
                           conversation.lastMessageTime = cursor.getLong(13);
                           conversation.lastMessageState = Message.State.getState(cursor.getInt(14));
                           conversation.type = Conversation.Type.getType(cursor.getInt(15));
                           conversation.state = Conversation.State.getState(cursor.getInt(16));
                           conversation.lastSeq = cursor.getInt(17);
                           conversation.lastMessageJson = cursor.getString(18);
                           conversation.updatedAt = cursor.getLong(19);
                           conversation.lastSenderId = cursor.getString(20);
                           conversation.lastMsgSeqReceived = cursor.getLong(21);
                           conversation.pinnedMsgId = cursor.getString(22);
                           conversation.channelType = Conversation.ChannelType.getType(cursor.getInt(23));
                           conversation.ended = cursor.getInt(24) == 1;
                           conversation.oaId = cursor.getString(25);
                           conversation.customData = cursor.getString(26);
                           conversation.lastSenderAvatarUrl = cursor.getString(27);
                           conversation.lastSenderName = cursor.getString(28);
                           ArrayList<User> participants = new ArrayList<>();
                           User participant = new User(participantId);
                           participant.setRole(User.Role.getRole(cursor.getString(31)));
                           participant.setName(cursor.getString(34));
                           participant.setAvatarUrl(cursor.getString(35));
                           participants.add(participant);
                           conversation.participants = participants;
                           conversations.add(conversation);
                        }
                     } while(cursor.moveToNext());
                  }

                  if (!cursor.isClosed()) {
                     cursor.close();
                  }
               }

               Collections.sort(conversations, new ConversationUpdateSorter());
               if (conversations.size() > 0) {
                  if (listener != null) {
                     listener.onSuccess(conversations);
                  }
               } else if (listener != null) {
                  listener.onError(new MilatroError(-3, "No conversation found."));
               }

            }
         }
      });
   }

   /**
    * Delegates with isDeleted false and no oaId.
    */
   public void getLastConversations(int count, CallbackListener<List<Conversation>> listener) {
      this.getLastConversations(count, false, null, listener);
   }

   public void getLastConversations(int count, String oaId, CallbackListener<List<Conversation>> listener) {
      this.getLastConversations(count, false, oaId, listener);
   }

   public void getLastConversations(int count, boolean isDeleted, CallbackListener<List<Conversation>> listener) {
      this.getLastConversations(count, isDeleted, null, listener);
   }

   /**
    * Passes the full range 0 to Long.MAX_VALUE as time bounds, with unread false and no
    * channel-type or chat-status filter. The listener is stored even when null.
    */
   public void getLastConversations(int count, boolean isDeleted, String oaId, CallbackListener<List<Conversation>> listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      this.callbacksByRequestId.put(requestId, listener);
      MilatroRequests.loadConversations(requestId, this, 0L, Long.MAX_VALUE, count, isDeleted, false, oaId, null, null);
   }

   /**
    * Takes every filter field from conversationFilter, which must be non-null.
    */
   public void getLastConversations(int count, ConversationFilter conversationFilter, CallbackListener<List<Conversation>> listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      this.callbacksByRequestId.put(requestId, listener);
      MilatroRequests.loadConversations(requestId, this, 0L, Long.MAX_VALUE, count, conversationFilter.isDeleted(), conversationFilter.isUnread(), conversationFilter.getOaId(), conversationFilter.getChannelTypes(), conversationFilter.getFilterChatStatus());
   }

   public void getLastUnreadConversations(int count, CallbackListener<List<Conversation>> listener) {
      this.getLastUnreadConversations(count, null, listener);
   }

   /**
    * Like getLastConversations, but with the unread flag set and isDeleted false.
    */
   public void getLastUnreadConversations(int count, String oaId, CallbackListener<List<Conversation>> listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      this.callbacksByRequestId.put(requestId, listener);
      MilatroRequests.loadConversations(requestId, this, 0L, Long.MAX_VALUE, count, false, true, oaId, null, null);
   }

   public void getConversationsAfter(long createdAt, int count, CallbackListener<List<Conversation>> listener) {
      this.getConversationsAfter(createdAt, count, false, null, listener);
   }

   public void getConversationsAfter(long createdAt, int count, String oaId, CallbackListener<List<Conversation>> listener) {
      this.getConversationsAfter(createdAt, count, false, oaId, listener);
   }

   public void getConversationsAfter(long createdAt, int count, boolean isDeleted, CallbackListener<List<Conversation>> listener) {
      this.getConversationsAfter(createdAt, count, isDeleted, null, listener);
   }

   /**
    * createdAt is the lower bound and Long.MAX_VALUE the upper one. For example, createdAt 5000
    * asks for the range 5000 to Long.MAX_VALUE.
    */
   public void getConversationsAfter(long createdAt, int count, boolean isDeleted, String oaId, CallbackListener<List<Conversation>> listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      this.callbacksByRequestId.put(requestId, listener);
      MilatroRequests.loadConversations(requestId, this, createdAt, Long.MAX_VALUE, count, isDeleted, false, oaId, null, null);
   }

   public void getConversationsAfter(long createdAt, int count, ConversationFilter conversationFilter, CallbackListener<List<Conversation>> listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      this.callbacksByRequestId.put(requestId, listener);
      MilatroRequests.loadConversations(requestId, this, createdAt, Long.MAX_VALUE, count, conversationFilter.isDeleted(), conversationFilter.isUnread(), conversationFilter.getOaId(), conversationFilter.getChannelTypes(), conversationFilter.getFilterChatStatus());
   }

   public void getUnreadConversationsAfter(long createdAt, int count, CallbackListener<List<Conversation>> listener) {
      this.getUnreadConversationsAfter(createdAt, count, null, listener);
   }

   /**
    * Unread flag set, isDeleted false, createdAt as the lower bound.
    */
   public void getUnreadConversationsAfter(long createdAt, int count, String oaId, CallbackListener<List<Conversation>> listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      this.callbacksByRequestId.put(requestId, listener);
      MilatroRequests.loadConversations(requestId, this, createdAt, Long.MAX_VALUE, count, false, true, oaId, null, null);
   }

   public void getConversationsBefore(long createdAt, int count, CallbackListener<List<Conversation>> listener) {
      this.getConversationsBefore(createdAt, count, false, null, listener);
   }

   public void getConversationsBefore(long createdAt, int count, String oaId, CallbackListener<List<Conversation>> listener) {
      this.getConversationsBefore(createdAt, count, false, oaId, listener);
   }

   public void getConversationsBefore(long createdAt, int count, boolean isDeleted, CallbackListener<List<Conversation>> listener) {
      this.getConversationsBefore(createdAt, count, isDeleted, null, listener);
   }

   /**
    * Here 0 is the lower bound and createdAt the upper, the mirror of getConversationsAfter.
    */
   public void getConversationsBefore(long createdAt, int count, boolean isDeleted, String oaId, CallbackListener<List<Conversation>> listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      this.callbacksByRequestId.put(requestId, listener);
      MilatroRequests.loadConversations(requestId, this, 0L, createdAt, count, isDeleted, false, oaId, null, null);
   }

   public void getConversationsBefore(long createdAt, int count, ConversationFilter conversationFilter, CallbackListener<List<Conversation>> listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      this.callbacksByRequestId.put(requestId, listener);
      MilatroRequests.loadConversations(requestId, this, 0L, createdAt, count, conversationFilter.isDeleted(), conversationFilter.isUnread(), conversationFilter.getOaId(), conversationFilter.getChannelTypes(), conversationFilter.getFilterChatStatus());
   }

   public void getUnreadConversationsBefore(long createdAt, int count, CallbackListener<List<Conversation>> listener) {
      this.getUnreadConversationsBefore(createdAt, count, null, listener);
   }

   /**
    * Unread flag set, isDeleted false, createdAt as the upper bound.
    */
   public void getUnreadConversationsBefore(long createdAt, int count, String oaId, CallbackListener<List<Conversation>> listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      this.callbacksByRequestId.put(requestId, listener);
      MilatroRequests.loadConversations(requestId, this, 0L, createdAt, count, false, true, oaId, null, null);
   }

   /**
    * Runs on the scheduler. A local copy for the current user answers at once on that thread.
    * Otherwise, including when userId is null, the server is asked and the callback waits under
    * its request id.
    */
   public void getConversation(final String convId, final CallbackListener<Conversation> listener) {
      this.scheduler.execute(new Runnable() {
         public final void run() {
            int requestId;
            synchronized(CallState.lock) {
               CallState.requestCounter = requestId = CallState.requestCounter + 1;
            }

            MilatroClient.this.callbacksByRequestId.put(requestId, listener);
            Conversation conversation = null;
            if (MilatroClient.this.userId != null) {
               conversation = ConversationDatabase.getInstance(MilatroClient.this.context).getConversation(convId, MilatroClient.this.userId);
            }

            if (conversation != null) {
               listener.onSuccess(conversation);
            } else {
               MilatroRequests.getConversation(requestId, MilatroClient.this, convId);
            }

         }
      });
   }

   /**
    * Skips the local database and asks the server every time.
    */
   public void getConversationFromServer(final String convId, final CallbackListener<Conversation> listener) {
      this.scheduler.execute(new Runnable() {
         public final void run() {
            int requestId;
            synchronized(CallState.lock) {
               CallState.requestCounter = requestId = CallState.requestCounter + 1;
            }

            MilatroClient.this.callbacksByRequestId.put(requestId, listener);
            MilatroRequests.getConversation(requestId, MilatroClient.this, convId);
         }
      });
   }

   /**
    * Reads the local database only; nothing is fetched from the server here.
    */
   public User getUser(String userId) {
      return ConversationDatabase.getInstance(this.context).getUser(userId);
   }

   /**
    * Asks the server for these users' profiles; UsersFetchedHandler stores them, after which
    * getUser finds them.
    */
   public void getUsersInfo(List<String> userIds) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      // Ids go as a JSON array built from the list. No listener is registered, so the request id
      // is consumed without a callback.
      MilatroRequests.getUsersInfo(this, requestId, new JSONArray(userIds));
   }

   /**
    * Runs on the scheduler and empties all four tables for every user. In-memory maps such as
    * conversationsById are left as they are.
    */
   public void clearDb() {
      this.scheduler.execute(new Runnable() {
         public final void run() {
            SQLiteDatabase db = ConversationDatabase.getInstance(MilatroClient.this.context).getWritableDatabase();
            db.execSQL("DELETE FROM conversations");
            db.execSQL("DELETE FROM messages");
            db.execSQL("DELETE FROM participants");
            db.execSQL("DELETE FROM users");
         }
      });
   }

   /**
    * Message ids go as the given JSON array. There is no connection check, and nothing is enqueued
    * without a packet sender.
    */
   public void deleteMessages(String convId, JSONArray messageIds, StatusListener listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      if (listener != null) {
         CallState.listeners.put(requestId, listener);
      }

      SignalingRequest request = new SignalingRequest(RequestType.DELETE_MESSAGES);
      ParamSetter.fillParams(requestId, request, "requestId", "convId", convId);
      request.put("messageIds", messageIds);
      if (this.packetSender != null) {
         this.packetSender.enqueue(request);
      }

   }

   /**
    * The listener is stored under the request id even when null.
    */
   public void getChatRequests(CallbackListener<List<ChatRequest>> listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      this.callbacksByRequestId.put(requestId, listener);
      SignalingRequest request = new SignalingRequest(RequestType.CHAT_REQUEST_LOAD);
      request.put("requestId", requestId);
      if (this.packetSender != null) {
         this.packetSender.enqueue(request);
      }

   }

   /**
    * blockUser and preventAddingToGroup both go through MilatroRequests.blockChatUser. The user id
    * is the third argument here and the fourth in preventAddingToGroup, with the other one null.
    */
   public void blockUser(String userId, StatusListener listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      if (listener != null) {
         CallState.listeners.put(requestId, listener);
      }

      MilatroRequests.blockChatUser(this, requestId, userId, null);
   }

   public void preventAddingToGroup(String userId, StatusListener listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      if (listener != null) {
         CallState.listeners.put(requestId, listener);
      }

      MilatroRequests.blockChatUser(this, requestId, null, userId);
   }

   /**
    * Runs synchronously on the caller's thread. Rows match on both the message id and the
    * message's client id as user_id, and the change listener gets an UPDATE event even when no row
    * matched.
    */
   public void updateAttachment(Message message) {
      ConversationDatabase db = ConversationDatabase.getInstance(this.context);
      String query = "UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE message_id = ? AND user_id = ?";
      String[] selectionArgs = new String[]{message.getFilePath(), message.getThumbnail(), message.getFileUrl(), message.getId(), message.getClientId()};
      db.database.execSQL(query, selectionArgs);
      if (this.changeEventListener != null) {
         MilatroChange milatroChange = new MilatroChange(MilatroChange.Type.UPDATE, message);
         this.changeEventListener.onChangeEvent(milatroChange);
      }

   }

   /**
    * Asks for the conversation between the current user and userId by sending both ids, current
    * user first.
    */
   public void getConversationByUserId(String userId, CallbackListener<Conversation> listener) {
      if (this.userId == null) {
         listener.onError(new MilatroError(-1, "MilatroClient is not connected yet."));
      } else {
         int requestId;
         synchronized(CallState.lock) {
            CallState.requestCounter = requestId = CallState.requestCounter + 1;
         }

         this.callbacksByRequestId.put(requestId, listener);
         JSONArray participants = new JSONArray();
         participants.put(this.userId);
         participants.put(userId);
         SignalingRequest request = new SignalingRequest(RequestType.CHAT_CONVERSATION_FOR_USERS);
         request.put("requestId", requestId);
         request.put("participants", participants);
         if (this.packetSender != null) {
            this.packetSender.enqueue(request);
         }

      }
   }

   /**
    * The listener for the total unread count is stored under the request id even when null.
    */
   public void getTotalUnread(CallbackListener<Integer> listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      this.callbacksByRequestId.put(requestId, listener);
      SignalingRequest request = new SignalingRequest(RequestType.CHAT_UNREAD_CONVERSATION_COUNT);
      request.put("requestId", requestId);
      if (this.packetSender != null) {
         this.packetSender.enqueue(request);
      }

   }

   // Encodes a value for a URL query string; a null value is sent as "null".
   private static String encodeQueryValue(String value) {
      if (value == null) {
         return "null";
      }

      try {
         return URLEncoder.encode(value, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         return value;
      }
   }

   /**
    * HTTP GET on a new request queue per call, stopped once the request
    * finishes. Network errors reach the callback as error -1.
    */
   public void getChatProfile(String apiKey, CallbackListener<ChatProfile> listener) {
      String url = ApiConfig.getInstance().milatroXBaseUrl + "/v1/chatcustomer/getsettingandqueues?key=" + encodeQueryValue(apiKey);
      RequestQueue requestQueue = Volley.newRequestQueue(this.context);
      // No request body. ChatProfileResponseListener parses a successful reply, and
      // SilentErrorListener handles a network failure.
      JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject)null, new ChatProfileResponseListener(listener), new SilentErrorListener(listener));
      // Stopping the queue once its single request finishes ends the dispatcher threads that
      // Volley.newRequestQueue started for this call.
      requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
      requestQueue.add(request);
   }

   public void getLiveChatToken(String apiKey, String username, String email, CallbackListener<String> listener) {
      // Each call sends a fresh random UUID as userId, so no two token requests share one. The
      // UUID text needs no encoding.
      String url = ApiConfig.getInstance().milatroXBaseUrl + "/v1/chatcustomer?key=" + encodeQueryValue(apiKey) + "&username=" + encodeQueryValue(username) + "&email=" + encodeQueryValue(email) + "&userId=" + UUID.randomUUID();
      RequestQueue requestQueue = Volley.newRequestQueue(this.context);
      // A reply with "r" 0 yields the access token. Other codes and network errors reach the
      // listener as MilatroErrors.
      JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject)null, new AccessTokenResponseListener(listener), new AccessTokenErrorListener(listener));
      requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
      requestQueue.add(request);
   }

   /**
    * Same as passing null customData.
    */
   public void createLiveChat(String queueId, CallbackListener<Conversation> listener) {
      this.createLiveChat(queueId, null, listener);
   }

   /**
    * Sends a group conversation request named after the queue with no participants. Unlike
    * createConversation, nothing is stored in conversationsById, and customData is sent only when
    * non-null.
    */
   public void createLiveChat(String queueId, String customData, CallbackListener<Conversation> listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      this.callbacksByRequestId.put(requestId, listener);
      // Local id built the same way as in createConversation.
      String localId = this.deviceId + "-conversation-" + System.currentTimeMillis();
      SignalingRequest request = new SignalingRequest(RequestType.CHAT_CREATE_CONVERSATION);
      ParamSetter.fillParams(requestId, request, "requestId", "localDbId", localId);
      request.put("distinct", Boolean.FALSE);
      request.put("isGroup", Boolean.TRUE);
      request.put("name", queueId);
      request.put("participants", new JSONArray());
      if (customData != null) {
         request.put("customData", customData);
      }

      if (this.packetSender != null) {
         this.packetSender.enqueue(request);
      }

   }

   /**
    * phone is sent as an empty string.
    */
   public void createLiveChatTicket(String apiKey, String name, String email, String note, StatusListener listener) {
      this.createLiveChatTicket(apiKey, name, email, "", note, listener);
   }

   /**
    * Same GET pattern; network errors reach the listener as error -1.
    */
   public void createLiveChatTicket(String apiKey, String name, String email, String phone, String note, StatusListener listener) {
      // Each value is encoded, so the empty phone becomes an empty parameter while a null one
      // becomes "null".
      String url = ApiConfig.getInstance().milatroXBaseUrl + "/v1/chatcustomer/generateticket?key=" + encodeQueryValue(apiKey) + "&username=" + encodeQueryValue(name) + "&email=" + encodeQueryValue(email) + "&userId=" + UUID.randomUUID() + "&note=" + encodeQueryValue(note) + "&phone=" + encodeQueryValue(phone);
      RequestQueue requestQueue = Volley.newRequestQueue(this.context);
      // StatusResponseListener handles the JSON reply, and TicketErrorListener tolerates a null
      // listener.
      JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject)null, new StatusResponseListener(listener), new TicketErrorListener(listener));
      requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
      requestQueue.add(request);
   }

   public void updateUser(String name, String email, String photo, StatusListener listener) {
      this.updateUser(name, email, photo, null, listener);
   }

   /**
    * Only non-null fields are sent. On success, the wrapper listener updates the current user's
    * local record with the new name and photo, then forwards the result; email and phone are not
    * stored locally.
    */
   public void updateUser(final String name, String email, final String photo, String phone, final StatusListener listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      StatusListener updateListener = new StatusListener() {
         public final void onSuccess() {
            ConversationDatabase db = ConversationDatabase.getInstance(MilatroClient.this.context);
            // A missing record is inserted and an existing one updated, each with only the
            // non-null fields changed.
            User user = db.getUser(MilatroClient.this.userId);
            if (user == null) {
               user = new User(MilatroClient.this.userId);
               if (name != null) {
                  user.setName(name);
               }

               if (photo != null) {
                  user.setAvatarUrl(photo);
               }

               db.insertUser(user);
            } else {
               if (name != null) {
                  user.setName(name);
               }

               if (photo != null) {
                  user.setAvatarUrl(photo);
               }

               db.updateUser(user);
            }

            if (listener != null) {
               listener.onSuccess();
            }

         }

         public final void onError(MilatroError error) {
            // Runs the StatusListener default first, then forwards the error.
            super.onError(error);
            if (listener != null) {
               listener.onError(error);
            }

         }
      };
      // The wrapper is registered only when listener is non-null, so with a null listener the
      // local user record is not updated by this method.
      if (listener != null) {
         CallState.listeners.put(requestId, updateListener);
      }

      SignalingRequest request = new SignalingRequest(RequestType.CHAT_USER_UPDATE_INFO);
      request.put("requestId", requestId);
      if (name != null) {
         request.put("display_name", name);
      }

      if (email != null) {
         request.put("email", email);
      }

      if (photo != null) {
         request.put("avatar_url", photo);
      }

      if (phone != null) {
         request.put("phone", phone);
      }

      if (this.packetSender != null) {
         this.packetSender.enqueue(request);
      }

   }

   public void revokeMessages(String convId, JSONArray messageIds, boolean isOwner, StatusListener listener) {
      // An empty or null id array fails at once with error -1, before any request id is taken.
      if (messageIds == null || messageIds.length() == 0) {
         ErrorNotifier.notifyError(-1, "No message id found.", listener);
         return;
      }

      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      if (listener != null) {
         CallState.listeners.put(requestId, listener);
      }

      // The isOwner flag goes to MilatroRequests as 1 or 0.
      if (isOwner) {
         MilatroRequests.revokeChatMessage(this, requestId, convId, messageIds, 1);
      } else {
         MilatroRequests.revokeChatMessage(this, requestId, convId, messageIds, 0);
      }

   }

   /**
    * Same request pattern as deleteMessages: the listener is stored, and the request is queued
    * only when a packet sender exists.
    */
   public void joinOaConversation(String convId, StatusListener listener) {
      int requestId;
      synchronized(CallState.lock) {
         CallState.requestCounter = requestId = CallState.requestCounter + 1;
      }

      if (listener != null) {
         CallState.listeners.put(requestId, listener);
      }

      SignalingRequest request = new SignalingRequest(RequestType.CHAT_JOIN_OA_CONVERSATION);
      ParamSetter.fillParams(requestId, request, "requestId", "convId", convId);
      if (this.packetSender != null) {
         this.packetSender.enqueue(request);
      }

   }

   /**
    * Replaces the process-wide server list used by every client; hostList must be non-null.
    * connect uses only the first entry, and an empty list makes connect fall back to its built-in
    * default.
    */
   public void setHost(List<SocketAddress> hostList) {
      if (!ServerList.addresses.isEmpty()) {
         ServerList.addresses.clear();
      }

      ServerList.addresses.addAll(hostList);
   }

   /**
    * Sets the process-wide API base URL in ApiConfig; none of the methods here read it.
    */
   public void setBaseAPIUrl(String baseApiUrl) {
      ApiConfig.getInstance().apiUrl = baseApiUrl;
   }

   /**
    * Process-wide; milatroXBaseUrl is the base of the chat profile, live chat token and ticket
    * requests.
    */
   public void setMilatroXBaseUrl(String milatroXBaseUrl) {
      ApiConfig.getInstance().milatroXBaseUrl = milatroXBaseUrl;
   }

}
