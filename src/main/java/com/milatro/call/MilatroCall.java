/*
 * Holds the state of one audio or video call and drives it through signaling requests and a
 * CallMediaManager media session. Most public actions run on client.scheduler: they take a fresh
 * id from the shared CallState.requestCounter under CallState.lock, register the caller's
 * StatusListener under that id in CallState.listeners, and queue a request through
 * client.packetSender or a MilatroRequests helper. Media events come back through
 * mediaEventHandler, which forwards local SDP and ICE candidates to the server and reports streams
 * and ICE state to callListener. Buffered remote SDP and candidates are looked up in client maps
 * keyed by callId + peerDeviceId. After answer, timers sample stats: one restarts ICE when
 * received bytes stop growing, the other builds a log that flushStats saves and uploads when the
 * call is torn down.
 */
package com.milatro.call;

import android.content.Context;

import app.connection.PacketSender;
import app.media.CallState;
import app.media.MediaUtils;
import app.media.MilatroRequests;
import app.media.TokenStorage;

import callbacks.ErrorNotifier;
import callbacks.ParamSetter;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideo;
import com.milatro.video.TextureViewRenderer;

import signaling.RequestType;
import signaling.SignalingRequest;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import pending.CameraSwitchAdapter;
import pending.ConstraintFactory;
import pending.EndpointInfo;
import pending.IdNamePair;
import pending.NameValue;
import pending.NamedEndpoint;
import pending.SdpCreateObserver;

/**
 * A call is registered with its client in one of two ways: the inbound constructor puts it in
 * client.callsByCallId under callId, and makeCall puts it in client.callsByIntId under the request
 * id of its start request.
 */
public class MilatroCall {

    /**
     * Each constant stores a short equal to its position in the declaration, 0 to 4. In the shown
     * code, answer sets ANSWERED and hangup sets ENDED, and answer stops early when the state is
     * already ENDED.
     */
    public enum SignalingState {
        CALLING(0), RINGING(1), ANSWERED(2), BUSY(3), ENDED(4);
        private final short value;

        SignalingState(int value) {
            // The int is narrowed to short; the values 0 to 4 fit without change.
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * onIceState in mediaEventHandler reports these two values to callListener when ICE reaches
     * the matching state.
     */
    public enum MediaState {
        CONNECTED(0), DISCONNECTED(1);
        private final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * In the shown code, onError is raised by makeCall and answer with -1 when the client is not
     * connected and by answer with -2 when the call was answered elsewhere. onSignalingStateChange
     * comes from answer and from the hangup wrapper listener, onMediaStateChange from onIceState,
     * and onRemoteStream from onAddStream.
     */
    public interface MilatroCallListener {
        void onSignalingStateChange(final MilatroCall call,
                                    final SignalingState state,
                                    final String reason,
                                    final int sipCode,
                                    final String sipReason);

        void onError(MilatroCall milatroCall, int code, String message);

        void onMediaStateChange(MilatroCall milatroCall, MediaState media);

        void onLocalStream(MilatroCall milatroCall);

        void onRemoteStream(MilatroCall milatroCall);

        void onCallInfo(MilatroCall milatroCall, JSONObject callInfo);

        void onHandledOnAnotherDevice(final MilatroCall call,
                                      final SignalingState state,
                                      final String description);
    }

    /**
     * getStats hands an implementation to a CallStatsCollector; startStats and startReports each
     * supply one to read callBytesReceived.
     */
    public interface CallStatsListener {
        void onCallStats(MilatroCallStats callStats);
    }

    /**
     * A plain holder for one stats sample. Of its fields, the shown code reads only
     * callBytesReceived (stall detection and the report log) and timeStamp (the log entry key).
     */
    public static class MilatroCallStats {
        public int callPacketsLost;
        public int callPacketsReceived;
        public int videoPacketsLost;
        public int videoPacketsReceived;
        /**
         * An int, while lastBytesReceived is a long; startStats subtracts the two as longs.
         */
        public int callBytesReceived;
        public int videoBytesReceived;
        public long timeStamp;
    }

    /**
     * Filled by initCameras from the device's camera list; an empty name means no camera of that
     * facing was found.
     */
    public boolean hasBothCameras = false;
    public String frontCameraName = "";
    public String rearCameraName = "";
    /**
     * Tracks which camera switchCamera(listener) treats as active. It starts true and flips only
     * after a switch succeeds, so a failed switch leaves it unchanged.
     */
    public boolean frontCamera = true;
    /**
     * The outbound constructor leaves this null. hangup, release and flushStats skip their
     * callId-keyed work while it is null.
     */
    public String callId;
    public String from;
    public String to;
    public String fromAlias;
    public String toAlias;
    public String customDataFromServer;
    public boolean videoCall;
    public MilatroClient client;
    /**
     * Values set in the shown code: 180 in ringing, 200 in answer, 1000 in onIceState when ICE
     * connects while it is 200, and 487 at the end of hangup. transfer, hold and unHold require
     * 200 or 1000. hangup sends nothing to the server for 486, 603 or 487.
     */
    public int callStatus;
    public SignalingState signalingState;
    public String custom;
    public boolean p2p;
    /**
     * When true, answer reports error -2 and stops, and hangup cleans up locally without notifying
     * the server.
     */
    public boolean answeredElsewhere;
    /**
     * Appended to callId to form the key of the client's buffered SDP and candidate maps.
     */
    public String peerDeviceId;
    /**
     * True only for calls built with the three-argument constructor. hangup uses it to choose
     * stopCall over a 486 call state.
     */
    public boolean outbound;
    public boolean appToPhone;
    public boolean phoneToApp;
    public boolean muted;
    /**
     * Created in ringing from the ICE servers of the pending start request and released and nulled
     * by hangup and release.
     */
    public CallMediaManager peerSession;
    public int quality;
    public MediaStream localStream;
    public MediaStream remoteStream;
    /**
     * Gates draining of queued ICE candidates in answer; the ICE restart in startStats clears it
     * together with localSdpSet.
     */
    public boolean localDescriptionSet;
    public boolean localSdpSet;
    public boolean peerConnectionCreated;
    /**
     * Passed to init each time a renderer is (re)initialised in the renderXxx methods.
     */
    public EglBase.Context eglContext;
    /**
     * Created lazily by the getters and released and nulled by hangup and release, so the next
     * getter call builds a fresh renderer.
     */
    public SurfaceViewRenderer localView, remoteView;
    public TextureViewRenderer localTextureView, remoteTextureView;
    /**
     * Holds the id of the latest request issued by makeCall, ringing, answer, hangup or reject.
     * The other senders keep their id in a local variable and leave this field unchanged.
     */
    public int requestId;
    public String customId;

    public MilatroCallListener callListener;
    public boolean remoteDescriptionSet;

    /**
     * Set by startStats; cancelled and nulled by hangup and release before the rest of teardown.
     */
    public Timer statsTimer;
    public TimerTask statsTask;

    /**
     * lastBytesReceived is the previous sample's byte count, starting at 0. staleStatsCount counts
     * consecutive samples with no growth and drives the ICE restart in startStats.
     */
    public long lastBytesReceived;
    public int staleStatsCount;

    /**
     * Set by hold and unHold as soon as the request is queued, not when the server confirms. While
     * true, startStats does not count samples as stale.
     */
    public boolean onHold;

    /**
     * Set by startReports, which samples every 3000 ms; cancelled with its task in hangup and
     * release.
     */
    public Timer reportTimer;
    public TimerTask reportTask;

    /**
     * Replaced with a new empty array by each startReports call. Each element holds one key, a
     * sample's timeStamp as a string, mapped to an object with bytesReceived.
     */
    public JSONArray statsLog;

    public Context context;

    /**
     * Outbound call: callId stays null and the call is not put in callsByCallId here. context is
     * assigned before initCameras because the camera enumerator needs it.
     */
    public MilatroCall(final MilatroClient client, final String from, final String to) {
        this.context = client.getContext();
        this.client = client;
        this.from = from;
        this.to = to;
        this.outbound = true;
        initCameras();
    }

    /**
     * Inbound call: the call is registered in client.callsByCallId under callId before the
     * constructor returns, and outbound keeps its default false.
     */
    public MilatroCall(final MilatroClient client, final String callId, final String from, final String to) {
        this.callId = callId;
        this.context = client.getContext();
        this.client = client;
        this.from = from;
        this.to = to;
        initCameras();
        client.getCallsByCallId().put(callId, this);
    }

    /**
     * Uses the Camera2 enumerator when the device supports it and Camera1 otherwise. Each loop
     * keeps the first matching device name, so with two front cameras only the first listed is
     * used. With no devices, both names keep their earlier values.
     */
    public final void initCameras() {
        CameraEnumerator enumerator;
        if (Camera2Enumerator.isSupported(context)) {
            enumerator = new Camera2Enumerator(context);
        } else {
            enumerator = new Camera1Enumerator();
        }
        final String[] deviceNames = enumerator.getDeviceNames();
        if (deviceNames.length > 0) {
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    frontCameraName = deviceName;
                    break;
                }
            }
            for (String deviceName : deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    rearCameraName = deviceName;
                    break;
                }
            }
        }
        // Example: front "1" and rear "" gives false, so switchCamera(listener) reports a missing
        // rear camera instead of switching.
        hasBothCameras = !MediaUtils.isBlank(frontCameraName) && !MediaUtils.isBlank(rearCameraName);
    }

    public String getCallId() {
        return callId;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    /**
     * The renderer is created on first use with the call's context, and the same instance is
     * returned until hangup or release clears it.
     */
    public SurfaceViewRenderer getLocalView() {
        if (localView == null) {
            localView = new SurfaceViewRenderer(getContext());
        }
        return localView;
    }

    /**
     * Same lazy creation as getLocalView, for the TextureViewRenderer used by the renderXxx2
     * methods.
     */
    public TextureViewRenderer getLocalView2() {
        if (localTextureView == null) {
            localTextureView = new TextureViewRenderer(getContext());
        }
        return localTextureView;
    }

    /**
     * Lazily creates the remote SurfaceViewRenderer; it is reset to null by hangup and release.
     */
    public SurfaceViewRenderer getRemoteView() {
        if (remoteView == null) {
            remoteView = new SurfaceViewRenderer(getContext());
        }
        return remoteView;
    }

    /**
     * Lazily creates the remote TextureViewRenderer; it is reset to null by hangup and release.
     */
    public TextureViewRenderer getRemoteView2() {
        if (remoteTextureView == null) {
            remoteTextureView = new TextureViewRenderer(getContext());
        }
        return remoteTextureView;
    }

    public final Context getContext() {
        return context;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public boolean isPhoneToAppCall() {
        return phoneToApp;
    }

    public boolean isAppToPhoneCall() {
        return appToPhone;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public boolean isMute() {
        return muted;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    public String getToAlias() {
        return toAlias;
    }

    public String getCustomDataFromYourServer() {
        return customDataFromServer;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    /**
     * The assignment is queued on client.scheduler, so tasks already queued before it still see
     * the previous listener. A null client throws at once on the caller's thread.
     */
    public void setCallListener(final MilatroCallListener listener) {
        if (this.client != null) {
            this.client.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    callListener = listener;
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    public final MilatroClient getClient() {
        return client;
    }

    public SignalingState getState() {
        return signalingState;
    }

    public boolean isP2P() {
        return p2p;
    }

    /**
     * Runs on the caller's thread. The id is taken under CallState.lock so concurrent requests
     * never share one, and the listener is stored before the request is queued. Nothing is sent
     * when packetSender is null.
     */
    public void sendDTMF(String dtmf, StatusListener listener) {
        if (this.client != null) {
            int reqId;
            synchronized (CallState.lock) {
                CallState.requestCounter++;
                reqId = CallState.requestCounter;
            }
            if (listener != null) {
                CallState.listeners.put(reqId, listener);
            }
            SignalingRequest request = new SignalingRequest(RequestType.CALL_DTMF);
            ParamSetter.fillParams(reqId, request, "requestId", "callId", this.callId);
            request.put("digits", dtmf);
            PacketSender sender = this.client.packetSender;
            if (sender != null) {
                sender.enqueue(request);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Checks the connection on the scheduler thread. If it is not connected, only
     * callListener.onError(-1) is raised; the StatusListener is never registered and nothing is
     * sent. The video flag and custom data are read when the task runs, not when makeCall is
     * called.
     */
    public void makeCall(final StatusListener listener) {
        if (this.client != null) {
            this.client.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    if (client.isAlreadyConnected()) {
                        int reqId;
                        synchronized (CallState.lock) {
                            CallState.requestCounter++;
                            reqId = CallState.requestCounter;
                            // requestId is written inside the lock so the field matches the id
                            // registered below and the key used in callsByIntId.
                            requestId = reqId;
                        }
                        if (listener != null) {
                            CallState.listeners.put(reqId, listener);
                        }
                        client.callsByIntId.put(requestId, MilatroCall.this);
                        SignalingRequest request = new SignalingRequest(RequestType.CALL_START);
                        request.put("requestId", requestId);
                        request.put("toNumber", getTo());
                        request.put("fromNumber", getFrom());
                        request.put("video", isVideoCall());
                        // custom is sent only when set; a null value leaves the key out of the
                        // request.
                        if (custom != null) {
                            request.put("custom", custom);
                        }
                        PacketSender sender = client.packetSender;
                        if (sender != null) {
                            sender.enqueue(request);
                        }
                    } else {
                        if (callListener != null) {
                            callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                        }
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Sends call state 180 and, when the server's start request for this callId is buffered in
     * client.pendingRequests, builds the ICE server list from it and starts the media session with
     * startCall(false). Unlike makeCall and answer, it does not check the client connection first.
     */
    public void ringing(final StatusListener listener) {
        if (this.client != null) {
            this.client.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    int reqId;
                    synchronized (CallState.lock) {
                        CallState.requestCounter++;
                        reqId = CallState.requestCounter;
                        requestId = reqId;
                    }
                    if (listener != null) {
                        CallState.listeners.put(reqId, listener);
                    }
                    MilatroRequests.sendCallState(client, requestId, callId, 180);
                    // Set after the state is queued and whatever happens to the media setup below.
                    callStatus = 180;
                    // With no buffered start request, no media session is created here and
                    // peerSession keeps its earlier value.
                    SignalingRequest startRequest = client.pendingRequests.get(callId);
                    if (startRequest != null) {
                        try {
                            startRequest.parse();
                            // A missing or malformed field throws JSONException, including an ICE
                            // server without urls (a missing username or credential is taken as empty).
                            // The whole setup is then skipped and peerSession is left as it was.
                            boolean fromInternal = startRequest.getBoolean("fromInternal");
                            JSONArray iceServersJsonArray = (JSONArray) startRequest.get("iceServers");
                            LinkedList<NamedEndpoint> iceServers = new LinkedList<>();
                            // Each array entry becomes one NamedEndpoint in array order. An empty
                            // array yields an empty list, and the session is still created.
                            for (int i = 0; i < iceServersJsonArray.length(); i++) {
                                JSONObject iceServerJson = iceServersJsonArray.getJSONObject(i);
                                NamedEndpoint iceServer = new NamedEndpoint(iceServerJson.getString("urls"),
                                        iceServerJson.optString("username"), iceServerJson.optString("credential"));
                                iceServers.add(iceServer);
                            }
                            // Example: fromInternal false makes phoneToApp true. It is assigned
                            // only after every ICE server has parsed, so a parse failure leaves it
                            // unchanged.
                            phoneToApp = !fromInternal;
                            peerSession = new CallMediaManager(MilatroCall.this, iceServers, mediaEventHandler);
                            peerSession.startCall(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Guards run in this order: client connected, not answered elsewhere (error -2), not already
     * ENDED (ENDED is reported again with reason "Ended"). Then status 200 and ANSWERED are set
     * before the call state is sent, so the "Starting" callback already sees ANSWERED. Buffered
     * remote SDP is applied next, then queued candidates, then the stats timers.
     */
    public void answer(final StatusListener listener) {
        if (this.client != null) {
            this.client.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    if (client.isAlreadyConnected()) {
                        if (answeredElsewhere) {
                            if (callListener != null) {
                                callListener.onError(MilatroCall.this,
                                        -2, "This call is answered from another device.");
                            }
                            return;
                        }
                        if (signalingState == SignalingState.ENDED) {
                            if (callListener != null) {
                                callListener.onSignalingStateChange(MilatroCall.this,
                                        signalingState, "Ended", -1, "");
                            }
                            return;
                        }
                        int reqId;
                        synchronized (CallState.lock) {
                            CallState.requestCounter++;
                            reqId = CallState.requestCounter;
                            requestId = reqId;
                        }
                        callStatus = 200;
                        signalingState = MilatroCall.SignalingState.ANSWERED;
                        if (listener != null) {
                            CallState.listeners.put(reqId, listener);
                        }
                        MilatroRequests.sendCallState(client, requestId, callId, 200);
                        if (callListener != null) {
                            callListener.onSignalingStateChange(MilatroCall.this,
                                    signalingState, "Starting", -1, "");
                        }
                        // Example: callId "c1" and peerDeviceId "d7" give the key "c1d7", the same
                        // key hangup and release use to clear these buffers.
                        String key = callId + peerDeviceId;
                        NameValue sdpMessage = client.signalingByCallId.get(key);
                        if (sdpMessage != null) {
                            try {
                                JSONObject sdpJson = new JSONObject(sdpMessage.value);
                                peerSession.setRemoteSdp(MilatroCall.this, sdpJson);
                                // The buffered SDP is removed only after setRemoteSdp returns.
                                // When the JSON does not parse, the entry stays in
                                // signalingByCallId.
                                client.signalingByCallId.remove(key);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Candidates are applied only once the local description is set; until
                        // then they stay queued. The queue is drained fully, and a candidate that
                        // fails to parse is skipped.
                        if (localDescriptionSet) {
                            LinkedBlockingQueue<NameValue> candidateList = client.queuedMessages.get(key);
                            if (candidateList != null) {
                                while (!candidateList.isEmpty()) {
                                    NameValue candidate = candidateList.poll();
                                    try {
                                        JSONObject candidateJson = new JSONObject(candidate.value);
                                        peerSession.addIceCandidate(candidateJson);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // ICE-restart monitoring runs only for calls that are not p2p, while the
                        // byte-count log is started for every answered call.
                        if (!p2p) {
                            startStats();
                        }
                        startReports();
                    } else {
                        if (callListener != null) {
                            callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                        }
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Cancels both timers first, so no stats sample starts during teardown. It then clears
     * buffered signaling, notifies the server unless the call was answered elsewhere or its status
     * is 486, 603 or 487, and finally marks the call ended, releases media and views, and flushes
     * the stats log.
     */
    public void hangup(final StatusListener listener) {
        if (this.client != null) {
            this.client.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    if (reportTask != null) {
                        reportTask.cancel();
                        reportTask = null;
                    }
                    if (reportTimer != null) {
                        reportTimer.cancel();
                        reportTimer = null;
                    }
                    if (statsTask != null) {
                        statsTask.cancel();
                        statsTask = null;
                    }
                    if (statsTimer != null) {
                        statsTimer.cancel();
                        statsTimer = null;
                    }
                    if (client != null) {
                        if (callId != null) {
                            if (peerDeviceId != null) {
                                // Buffered SDP and candidates are stored in the client under
                                // callId + peerDeviceId.
                                String key = callId + peerDeviceId;
                                client.signalingByCallId.remove(key);
                                client.queuedMessages.remove(key);
                            }
                            client.pendingRequests.remove(callId);
                            // Example: an unanswered inbound call at status 180 with outbound
                            // false goes to the 486 branch below, while an answered call at 200 or
                            // 1000 sends stopCall.
                            if (!answeredElsewhere && callStatus != 486 && callStatus != 603
                                    && callStatus != 487) {
                                int reqId;
                                synchronized (CallState.lock) {
                                    CallState.requestCounter++;
                                    reqId = CallState.requestCounter;
                                    requestId = reqId;
                                }
                                if (listener != null) {
                                    CallState.listeners.put(reqId, listener);
                                }
                                if (outbound || callStatus == 1000 || callStatus == 200) {
                                    MilatroRequests.stopCall(client, callId, requestId);
                                } else {
                                    // Replaces the listener stored under the same id just above,
                                    // so the caller's listener is reached only through this
                                    // wrapper. On success it also reports ENDED with reason
                                    // "Ended" and removes the call from callsByCallId. On error it
                                    // runs the base onError, then forwards the error.
                                    CallState.listeners.put(requestId, new StatusListener() {
                                        @Override
                                        public void onSuccess() {
                                            if (listener != null) {
                                                listener.onSuccess();
                                            }
                                            if (callListener != null) {
                                                callListener.onSignalingStateChange(MilatroCall.this,
                                                        SignalingState.ENDED, "Ended", -1, "");
                                            }
                                            client.callsByCallId.remove(callId);
                                        }

                                        @Override
                                        public void onError(MilatroError error) {
                                            super.onError(error);
                                            if (listener != null) {
                                                listener.onError(error);
                                            }
                                        }
                                    });
                                    MilatroRequests.sendCallState(client, requestId, callId, 486);
                                }
                            }
                        }
                        // Set after the notification branch so the checks above still see the
                        // earlier status. A second hangup then finds 487 and sends nothing.
                        callStatus = 487;
                        signalingState = SignalingState.ENDED;
                        if (peerSession != null) {
                            peerSession.release();
                            peerSession = null;
                        }
                        if (localView != null) {
                            localView.release();
                            localView = null;
                        }
                        if (localTextureView != null) {
                            localTextureView.release();
                            localTextureView = null;
                        }
                        if (remoteView != null) {
                            remoteView.release();
                            remoteView = null;
                        }
                        if (remoteTextureView != null) {
                            remoteTextureView.release();
                            remoteTextureView = null;
                        }
                        // Runs after media and views are released; statsLog itself is left in
                        // place.
                        flushStats();
                    } else {
                        throw new MilatroException("MilatroClient has not been initialized.");
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * The flag is stored even when no session exists yet. onAddStream later applies it to the
     * session with setMute(muted).
     */
    public void mute(final boolean muted) {
        if (this.client != null) {
            this.client.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    MilatroCall.this.muted = muted;
                    if (peerSession != null) {
                        peerSession.setMute(isMute());
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Does nothing unless the local stream has at least one video track. The renderer is released
     * and re-initialised on every call, so the method can be repeated, and only the first track is
     * attached, mirrored. It runs on the caller's thread, not on client.scheduler.
     */
    public void renderLocalView(final boolean isOverlay) {
        if (localStream != null) {
            if (localStream.videoTracks != null) {
                if (localStream.videoTracks.size() > 0) {
                    getLocalView().release();
                    getLocalView().init(eglContext, null);
                    getLocalView().setMirror(true);
                    getLocalView().setZOrderMediaOverlay(isOverlay);
                    localStream.videoTracks.get(0).addSink(getLocalView());
                }
            }
        }
    }

    /**
     * TextureView counterpart of renderLocalView with the same track checks, mirrored and without
     * the overlay setting.
     */
    public void renderLocalView2() {
        if (localStream != null) {
            if (localStream.videoTracks != null) {
                if (localStream.videoTracks.size() > 0) {
                    getLocalView2().release();
                    getLocalView2().init(eglContext, null);
                    getLocalView2().setMirror(true);
                    localStream.videoTracks.get(0).addSink(getLocalView2());
                }
            }
        }
    }

    /**
     * Maps each MilatroVideo.ScalingType to the RendererCommon type of the same name and enables
     * the hardware scaler, which the overloads without a scaling type do not.
     */
    public void renderLocalView(final boolean isOverlay, final MilatroVideo.ScalingType scalingType) {
        if (localStream != null) {
            if (localStream.videoTracks != null) {
                if (localStream.videoTracks.size() > 0) {
                    getLocalView().release();
                    getLocalView().init(eglContext, null);
                    // A null scalingType throws NullPointerException at this switch, after the
                    // renderer has already been re-initialised.
                    switch (scalingType) {
                        case SCALE_ASPECT_FIT:
                            getLocalView().setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                            break;
                        case SCALE_ASPECT_FILL:
                            getLocalView().setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                            break;
                        case SCALE_ASPECT_BALANCED:
                            getLocalView().setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                            break;
                    }
                    getLocalView().setMirror(true);
                    getLocalView().setZOrderMediaOverlay(isOverlay);

                    getLocalView().setEnableHardwareScaler(true);
                    localStream.videoTracks.get(0).addSink(getLocalView());
                }
            }
        }
    }

    /**
     * TextureView counterpart of the scaling overload: same mapping, mirrored, hardware scaler
     * enabled, no overlay setting.
     */
    public void renderLocalView2(final MilatroVideo.ScalingType scalingType) {
        if (localStream != null) {
            if (localStream.videoTracks != null) {
                if (localStream.videoTracks.size() > 0) {
                    getLocalView2().release();
                    getLocalView2().init(eglContext, null);
                    switch (scalingType) {
                        case SCALE_ASPECT_FIT:
                            getLocalView2().setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                            break;
                        case SCALE_ASPECT_FILL:
                            getLocalView2().setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                            break;
                        case SCALE_ASPECT_BALANCED:
                            getLocalView2().setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                            break;
                    }
                    getLocalView2().setMirror(true);

                    getLocalView2().setEnableHardwareScaler(true);
                    localStream.videoTracks.get(0).addSink(getLocalView2());
                }
            }
        }
    }

    /**
     * Remote video is drawn unmirrored. Otherwise it follows the same steps as renderLocalView: it
     * needs at least one video track, re-initialises the renderer each time, and attaches only the
     * first track.
     */
    public void renderRemoteView(final boolean isOverlay) {
        if (remoteStream != null) {
            if (remoteStream.videoTracks != null) {
                if (remoteStream.videoTracks.size() > 0) {
                    getRemoteView().release();
                    getRemoteView().init(eglContext, null);
                    getRemoteView().setMirror(false);
                    getRemoteView().setZOrderMediaOverlay(isOverlay);
                    remoteStream.videoTracks.get(0).addSink(getRemoteView());
                }
            }
        }
    }

    /**
     * TextureView counterpart of renderRemoteView, unmirrored and without the overlay setting.
     */
    public void renderRemoteView2() {
        if (remoteStream != null) {
            if (remoteStream.videoTracks != null) {
                if (remoteStream.videoTracks.size() > 0) {
                    getRemoteView2().release();
                    getRemoteView2().init(eglContext, null);
                    getRemoteView2().setMirror(false);
                    remoteStream.videoTracks.get(0).addSink(getRemoteView2());
                }
            }
        }
    }

    /**
     * Remote counterpart of the local scaling overload, with setMirror(false).
     */
    public void renderRemoteView(final boolean isOverlay, final MilatroVideo.ScalingType scalingType) {
        if (remoteStream != null) {
            if (remoteStream.videoTracks != null) {
                if (remoteStream.videoTracks.size() > 0) {
                    getRemoteView().release();
                    getRemoteView().init(eglContext, null);
                    switch (scalingType) {
                        case SCALE_ASPECT_FIT:
                            getRemoteView().setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                            break;
                        case SCALE_ASPECT_FILL:
                            getRemoteView().setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                            break;
                        case SCALE_ASPECT_BALANCED:
                            getRemoteView().setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                            break;
                    }
                    getRemoteView().setMirror(false);
                    getRemoteView().setZOrderMediaOverlay(isOverlay);
                    getRemoteView().setEnableHardwareScaler(true);
                    remoteStream.videoTracks.get(0).addSink(getRemoteView());
                }
            }
        }
    }

    /**
     * Remote TextureView with scaling: same mapping and hardware scaler, unmirrored.
     */
    public void renderRemoteView2(final MilatroVideo.ScalingType scalingType) {
        if (remoteStream != null) {
            if (remoteStream.videoTracks != null) {
                if (remoteStream.videoTracks.size() > 0) {
                    getRemoteView2().release();
                    getRemoteView2().init(eglContext, null);
                    switch (scalingType) {
                        case SCALE_ASPECT_FIT:
                            getRemoteView2().setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                            break;
                        case SCALE_ASPECT_FILL:
                            getRemoteView2().setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                            break;
                        case SCALE_ASPECT_BALANCED:
                            getRemoteView2().setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                            break;
                    }
                    getRemoteView2().setMirror(false);
                    getRemoteView2().setEnableHardwareScaler(true);
                    remoteStream.videoTracks.get(0).addSink(getRemoteView2());
                }
            }
        }
    }

    /**
     * Takes two hops: the scheduler task checks peerSession, then a CallStatsCollector runs on the
     * static CallMediaManager.executor. Without a session the listener is never called, so the
     * stats timers simply skip that tick.
     */
    public void getStats(final CallStatsListener listener) {
        if (this.client != null) {
            this.client.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerSession != null) {
                        CallMediaManager.executor.execute(new CallStatsCollector(peerSession, listener));
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * When a video track exists, it is enabled or disabled in place. When there is no track,
     * enabling restarts media with restartMedia(true, true), and disabling does nothing.
     */
    public void enableVideo(final boolean enabled) {
        if (this.client != null) {
            this.client.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerSession != null) {
                        if (peerSession.videoTrack != null) {
                            peerSession.videoTrack.setEnabled(enabled);
                        } else {
                            if (enabled) {
                                peerSession.restartMedia(true, true);
                            }
                        }
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Opens the camera opposite to frontCamera through the shared CallMediaManager.videoCapturer.
     * If there is no session or capturer, nothing happens and the listener is not called. Without
     * both cameras, it reports error -1 on the caller's thread naming what is missing.
     */
    public void switchCamera(final StatusListener listener) {
        if (this.client != null) {
            if (this.hasBothCameras) {
                this.client.scheduler.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (peerSession != null) {
                            String cameraToOpen;
                            if (frontCamera) {
                                cameraToOpen = rearCameraName;
                            } else {
                                cameraToOpen = frontCameraName;
                            }
                            if (null != CallMediaManager.videoCapturer) {
                                CallMediaManager.videoCapturer.switchCamera(new CameraSwitchAdapter(new StatusListener() {
                                    @Override
                                    public void onSuccess() {
                                        frontCamera = !frontCamera;
                                        if (null != listener) {
                                            listener.onSuccess();
                                        }
                                    }

                                    @Override
                                    public void onError(MilatroError error) {
                                        super.onError(error);
                                        if (null != listener) {
                                            listener.onError(error);
                                        }
                                    }
                                }), cameraToOpen);
                            }
                        }
                    }
                });
            } else {
                // Both names are checked first, so a device with no camera gets the "any cameras"
                // message rather than a rear-camera one.
                if (MediaUtils.isBlank(frontCameraName) && MediaUtils.isBlank(rearCameraName)) {
                    ErrorNotifier.notifyError(-1, "The device does not have any cameras", listener);
                } else if (MediaUtils.isBlank(rearCameraName)) {
                    ErrorNotifier.notifyError(-1, "The device does not have a rear camera", listener);
                } else if (MediaUtils.isBlank(frontCameraName)) {
                    ErrorNotifier.notifyError(-1, "The device does not have a front camera", listener);
                }
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Switches to the named camera without checking hasBothCameras and without updating
     * frontCamera, so a later switchCamera(listener) may pick the wrong opposite camera.
     */
    public void switchCamera(final StatusListener listener, final String cameraName) {
        if (this.client != null) {
            this.client.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerSession != null) {
                        if (null != CallMediaManager.videoCapturer) {
                            CallMediaManager.videoCapturer.switchCamera(new CameraSwitchAdapter(listener), cameraName);
                        }
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Runs on the caller's thread, does not check the connection or call status, and registers the
     * listener under the new id before handing the request to MilatroRequests.sendCallInfo.
     */
    public void sendCallInfo(JSONObject callInfo, StatusListener listener) {
        if (this.client != null) {
            int reqId;
            synchronized (CallState.lock) {
                CallState.requestCounter++;
                reqId = CallState.requestCounter;
            }
            if (listener != null) {
                CallState.listeners.put(reqId, listener);
            }
            MilatroRequests.sendCallInfo(reqId, this.client, callInfo, callId);
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Cleans up synchronously and sends nothing to the server. Buffered entries are removed only
     * for a non-empty peerDeviceId, and the call leaves callsByCallId only when
     * removeFromMilatroClient is true.
     */
    public final void release(boolean removeFromMilatroClient) {
        if (statsTask != null) {
            statsTask.cancel();
            statsTask = null;
        }
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        // The stats timer is cancelled even when client is null, before the exception is thrown.
        if (client != null) {
            if (reportTask != null) {
                reportTask.cancel();
                reportTask = null;
            }
            if (reportTimer != null) {
                reportTimer.cancel();
                reportTimer = null;
            }
            if (callId != null) {
                if (peerDeviceId != null) {
                    if (peerDeviceId.length() > 0) {
                        String key = callId + peerDeviceId;
                        client.signalingByCallId.remove(key);
                        client.queuedMessages.remove(key);
                    }
                }
                client.pendingRequests.remove(callId);
                if (removeFromMilatroClient) {
                    client.callsByCallId.remove(callId);
                }
            }
            if (peerSession != null) {
                peerSession.release();
                peerSession = null;
            }
            if (localView != null) {
                localView.release();
                localView = null;
            }
            if (localTextureView != null) {
                localTextureView.release();
                localTextureView = null;
            }
            if (remoteView != null) {
                remoteView.release();
                remoteView = null;
            }
            if (remoteTextureView != null) {
                remoteTextureView.release();
                remoteTextureView = null;
            }
            flushStats();
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Only sends call state 486 on the scheduler. callStatus and signalingState are not changed
     * here, and no local cleanup is done.
     */
    public void reject(final StatusListener listener) {
        if (this.client != null) {
            this.client.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    int reqId;
                    synchronized (CallState.lock) {
                        CallState.requestCounter++;
                        reqId = CallState.requestCounter;
                        requestId = reqId;
                    }
                    if (listener != null) {
                        CallState.listeners.put(reqId, listener);
                    }
                    MilatroRequests.sendCallState(client, requestId, callId, 486);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Allowed only when callStatus is 200 or 1000; otherwise error -2 goes to the listener and
     * nothing is sent. The target is sent as an internal party whose number and alias are both
     * toUserId, and no "from" field is included.
     */
    public void transferToUserId(String toUserId, StatusListener listener) {
        if (this.client != null) {
            if (callStatus == 200 || callStatus == 1000) {
                int reqId;
                synchronized (CallState.lock) {
                    CallState.requestCounter++;
                    reqId = CallState.requestCounter;
                }
                if (listener != null) {
                    CallState.listeners.put(reqId, listener);
                }
                SignalingRequest request = new SignalingRequest(RequestType.TRANSFER_CALL);
                request.put("requestId", reqId);
                request.put("callId", callId);
                JSONObject toJson = new JSONObject();
                try {
                    toJson.put("number", toUserId);
                    toJson.put("type", "internal");
                    toJson.put("alias", toUserId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                request.put("to", toJson);
                PacketSender sender = client.packetSender;
                if (sender != null) {
                    sender.enqueue(request);
                }
            } else {
                ErrorNotifier.notifyError(-2, "Call not answered.", listener);
            }

        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Like transferToUserId but sends both a "from" and a "to" party, each typed external with the
     * number repeated as alias.
     */
    public void transferToPhone(String fromNumber, String toNumber, StatusListener listener) {
        if (this.client != null) {
            if (callStatus == 200 || callStatus == 1000) {
                int reqId;
                synchronized (CallState.lock) {
                    CallState.requestCounter++;
                    reqId = CallState.requestCounter;
                }
                if (listener != null) {
                    CallState.listeners.put(reqId, listener);
                }
                SignalingRequest request = new SignalingRequest(RequestType.TRANSFER_CALL);
                request.put("requestId", reqId);
                request.put("callId", callId);
                JSONObject fromJson = new JSONObject();
                try {
                    fromJson.put("number", fromNumber);
                    fromJson.put("type", "external");
                    fromJson.put("alias", fromNumber);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                request.put("from", fromJson);
                JSONObject toJson = new JSONObject();
                try {
                    toJson.put("number", toNumber);
                    toJson.put("type", "external");
                    toJson.put("alias", toNumber);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                request.put("to", toJson);
                PacketSender sender = client.packetSender;
                if (sender != null) {
                    sender.enqueue(request);
                }
            } else {
                ErrorNotifier.notifyError(-2, "Call not answered.", listener);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Voice calls only: a video call gets error -1 before the status is checked. onHold becomes
     * true as soon as the request is handed over, whatever the server later answers.
     */
    public void hold(final StatusListener listener) {
        if (this.client != null) {
            if (videoCall) {
                ErrorNotifier.notifyError(-1, "Only can hold a voice call.", listener);
                return;
            }
            if (callStatus == 200 || callStatus == 1000) {
                int reqId;
                synchronized (CallState.lock) {
                    CallState.requestCounter++;
                    reqId = CallState.requestCounter;
                }
                if (listener != null) {
                    CallState.listeners.put(reqId, listener);
                }
                MilatroRequests.sendHold(client, reqId, callId, true);
                onHold = true;
            } else {
                ErrorNotifier.notifyError(-2, "Call not answered.", listener);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Mirror of hold: same video and status checks, sends hold false and clears onHold right away.
     */
    public void unHold(final StatusListener listener) {
        if (this.client != null) {
            if (videoCall) {
                ErrorNotifier.notifyError(-1, "Only can unhold a voice call.", listener);
                return;
            }
            if (callStatus == 200 || callStatus == 1000) {
                int reqId;
                synchronized (CallState.lock) {
                    CallState.requestCounter++;
                    reqId = CallState.requestCounter;
                }
                if (listener != null) {
                    CallState.listeners.put(reqId, listener);
                }
                MilatroRequests.sendHold(client, reqId, callId, false);
                onHold = false;
            } else {
                ErrorNotifier.notifyError(-2, "Call not answered.", listener);
            }
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Each sample compares received bytes with the previous one. A sample counts as stale only
     * when bytes did not grow, the client is connected and the call is not on hold; any other
     * sample resets the count. The first sample compares against 0, so any bytes already received
     * reset it.
     */
    public final void startStats() {
        statsTimer = new Timer();
        statsTask = new TimerTask() {
            @Override
            public void run() {
                getStats(new CallStatsListener() {
                    @Override
                    public void onCallStats(MilatroCallStats callStats) {
                        // Example: samples of 5000, 5000 and 4800 bytes give diffs 0 and -200, and
                        // both count as stale.
                        long diff = callStats.callBytesReceived - lastBytesReceived;
                        lastBytesReceived = callStats.callBytesReceived;
                        if (diff <= 0 && client != null && client.isConnected() && !onHold) {
                            staleStatsCount++;
                        } else {
                            staleStatsCount = 0;
                        }
                        // No audio received for too long: restart ICE with a new offer
                        if (staleStatsCount > 8) {
                            staleStatsCount = 0;
                            if (peerSession != null) {
                                // Default constraints are built only when the session has none:
                                // always receive audio, and receive video only for a video call.
                                // IceRestart is then added to whichever set is in use.
                                if (peerSession.sdpConstraints == null) {
                                    peerSession.sdpConstraints = new MediaConstraints();
                                    ConstraintFactory.addConstraint("OfferToReceiveAudio", "true",
                                            peerSession.sdpConstraints.mandatory);
                                    if (peerSession.call.isVideoCall()) {
                                        ConstraintFactory.addConstraint("OfferToReceiveVideo", "true",
                                                peerSession.sdpConstraints.mandatory);
                                    } else {
                                        ConstraintFactory.addConstraint("OfferToReceiveVideo", "false",
                                                peerSession.sdpConstraints.mandatory);
                                    }
                                }
                                ConstraintFactory.addConstraint("IceRestart", "true", peerSession.sdpConstraints.mandatory);
                                // localSdpSet and localDescriptionSet are cleared, so the new
                                // offer's local description is not yet marked as set.
                                peerSession.call.localSdpSet = false;
                                peerSession.call.localDescriptionSet = false;
                                peerSession.peerConnection.createOffer(new SdpCreateObserver(true, peerSession.call), peerSession.sdpConstraints);
                            }
                        }
                    }
                });
            }
        };
        // The first sample runs at once, then every 1000 ms on the timer's thread. Each sample
        // goes through getStats, which throws MilatroException if client is null.
        statsTimer.schedule(statsTask, 0, 1000);
    }

    /**
     * Samples every 3000 ms, starting at once, and appends one entry per sample to a fresh
     * statsLog. Example: timeStamp 12345 with 5000 bytes adds {"12345":{"bytesReceived":5000}}.
     */
    public final void startReports() {
        statsLog = new JSONArray();
        reportTimer = new Timer();
        reportTask = new TimerTask() {
            @Override
            public void run() {
                getStats(new CallStatsListener() {
                    @Override
                    public void onCallStats(MilatroCallStats callStats) {
                        try {
                            JSONObject sample = new JSONObject();
                            sample.put("bytesReceived", (long) callStats.callBytesReceived);
                            JSONObject entry = new JSONObject();
                            entry.put(String.valueOf(callStats.timeStamp), sample);
                            statsLog.put(entry);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        reportTimer.schedule(reportTask, 0, 3000);
    }

    /**
     * Returns early when there is no log, the log is empty or callId is null. Otherwise it appends
     * {callId: statsLog} to the JSON array stored under "stats" in TokenStorage, commits it, and
     * then uploads the log.
     */
    public final void flushStats() {
        if (statsLog == null || statsLog.length() == 0 || callId == null) {
            return;
        }
        String storedStats = TokenStorage.getInstance(context).getValue("stats");
        try {
            JSONObject body = new JSONObject();
            body.put(callId, statsLog);
            JSONArray arrayToSave;
            // A missing or empty stored value starts a new array. A stored value that is not a
            // JSON array throws JSONException, and then nothing is saved or uploaded.
            if (storedStats == null || storedStats.length() <= 0) {
                arrayToSave = new JSONArray();
            } else {
                arrayToSave = new JSONArray(storedStats);
            }
            arrayToSave.put(body);
            TokenStorage.getInstance(context);
            TokenStorage.editor.putString("stats", arrayToSave.toString());
            TokenStorage.editor.commit();
            // Large logs are sent in chunks
            if (statsLog.length() > 60) {
                JSONArray chunk = new JSONArray();
                for (int i = 0; i < statsLog.length(); i++) {
                    chunk.put(statsLog.getJSONObject(i));
                    if ((i > 0 && i % 60 == 0) || i == statsLog.length() - 1) {
                        MediaUtils.sendCallStats(context, client.accessToken, callId,
                                client.deviceId, chunk);
                        chunk = new JSONArray();
                    }
                }
            } else {
                MediaUtils.sendCallStats(context, client.accessToken, callId, client.deviceId, statsLog);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike enableVideo, this restarts media whenever a session exists, even if a video track is
     * already present.
     */
    public void resumeVideo() {
        if (this.client != null) {
            this.client.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerSession != null) {
                        peerSession.restartMedia(true, true);
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Passed to CallMediaManager when ringing creates the session; its callbacks read and update
     * this call's fields.
     */
    public CallMediaManager.ProgressCallback mediaEventHandler = new CallMediaManager.ProgressCallback() {
        @Override
        public void onAddStream(MediaStream stream) {
            remoteStream = stream;
            if (callListener != null) {
                callListener.onRemoteStream(MilatroCall.this);
            }
            // Applies the current muted flag to the session, so a mute requested before the remote
            // stream arrived takes effect here.
            peerSession.setMute(muted);
        }

        @Override
        public void onLocalSdp(IdNamePair sdpData) {
            try {
                JSONObject body = new JSONObject();
                body.put("sdp", sdpData.label);
                // Ids 1, 3 and 2 map to offer, answer and pranswer. Any other id sends the sdp
                // with no type field.
                if (sdpData.id == 1) {
                    body.put("type", "offer");
                } else if (sdpData.id == 3) {
                    body.put("type", "answer");
                } else if (sdpData.id == 2) {
                    body.put("type", "pranswer");
                }
                SignalingRequest request = new SignalingRequest(RequestType.CALL_SDP_CANDIDATE);
                request.put("callId", callId);
                request.put("data", body);
                // The id only numbers the request; no listener is registered and the requestId
                // field is not updated.
                synchronized (CallState.lock) {
                    CallState.requestCounter++;
                    request.put("requestId", CallState.requestCounter);
                }
                request.put("type", "sdp");
                client.packetSender.enqueue(request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onIceCandidate(EndpointInfo iceData) {
            try {
                JSONObject body = new JSONObject();
                body.put("sdpMid", iceData.sdpMid);
                body.put("sdpMLineIndex", iceData.sdpMLineIndex);
                body.put("candidate", iceData.sdp);
                SignalingRequest request = new SignalingRequest(RequestType.CALL_SDP_CANDIDATE);
                request.put("callId", callId);
                synchronized (CallState.lock) {
                    CallState.requestCounter++;
                    request.put("requestId", CallState.requestCounter);
                }
                request.put("type", "candidate");
                request.put("data", body);

                // Candidates are always sent while callStatus is below 1000. Once it reaches 1000,
                // they are sent only while the client reports a connection. Example: status 200
                // sends at once, while status 1000 with the client offline drops the candidate.
                if (callStatus < 1000) {
                    client.packetSender.enqueue(request);
                } else if (client.isConnected()) {
                    client.packetSender.enqueue(request);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onIceState(CallMediaManager.ProgressCallback.IceState state) {
            // Only a status of 200 moves to 1000. Other statuses stay as they are, but the
            // listener still hears CONNECTED. ICE states other than CONNECTED and DISCONNECTED are
            // ignored.
            if (state == CallMediaManager.ProgressCallback.IceState.CONNECTED) {
                if (callStatus == 200) {
                    callStatus = 1000;
                }
                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.CONNECTED);
                }
            }
            if (state == CallMediaManager.ProgressCallback.IceState.DISCONNECTED) {
                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.DISCONNECTED);
                }
            }
        }
    };
}
