package call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static support.StandIns.await;

import com.android.volley.NetworkDispatcher;
import com.milatro.call.CallMediaManager;
import com.milatro.call.MilatroCall;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.AudioTrack;
import org.webrtc.SurfaceTextureHelper;

import signaling.RequestType;
import stubs.server.SignalingServer;
import support.Device;
import support.Results;
import support.TwoUsers;

/** One-to-one calls between connected users, through the public API. */
@RunWith(RobolectricTestRunner.class)
public class MilatroCallTest extends TwoUsers {

    /** How long a step may take, in ms. */
    static final long T = 10000;

    /** A call's events, as "STATE:reason", "media:STATE", "local", "remote", "info:json", "elsewhere:STATE", "error:code:msg". */
    static final class Events implements MilatroCall.MilatroCallListener {
        /**
         * Callbacks append from client threads while await polls from the test thread, so the list
         * has to tolerate concurrent reads and writes.
         */
        final List<String> log = new CopyOnWriteArrayList<>();

        boolean has(String event) {
            return log.contains(event);
        }

        public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int sipCode, String sipReason) {
            // Signaling entries join the state and the reason, for example "RINGING:Ringing" or
            // "BUSY:Busy Here", and the tests match these exact strings.
            log.add(state + ":" + reason);
        }

        public void onError(MilatroCall call, int code, String message) {
            log.add("error:" + code + ":" + message);
        }

        public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState media) {
            log.add("media:" + media);
        }

        public void onLocalStream(MilatroCall call) {
            log.add("local");
        }

        public void onRemoteStream(MilatroCall call) {
            log.add("remote");
        }

        public void onCallInfo(MilatroCall call, JSONObject callInfo) {
            log.add("info:" + callInfo);
        }

        public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String description) {
            log.add("elsewhere:" + state);
        }
    }

    Events a = new Events();
    Events b = new Events();

    /** alice calls to (as an app does); returns her call once the call is made. */
    MilatroCall call(String to) {
        MilatroCall call = new MilatroCall(alice.client, "alice", to);
        call.setCallListener(a);
        Results.Status made = new Results.Status();
        call.makeCall(made);
        // The call is returned only after makeCall has reported success, so tests start from a
        // call the server accepted.
        made.awaitOk();
        return call;
    }

    /** The call that reached d, with events as its listener. */
    static MilatroCall incoming(Device d, Events events) {
        // The device has to hold exactly one incoming call. A second call would keep size() at 2,
        // and the wait would time out.
        await(() -> d.incomingCalls.size() == 1, T);
        MilatroCall call = d.incomingCalls.get(0);
        call.setCallListener(events);
        return call;
    }

    /** bob rings and answers; both sides' media connected. */
    MilatroCall answer(MilatroCall in) {
        in.ringing(null);
        in.answer(null);
        // Returns only once both listeners have logged connected media and a remote stream.
        await(() -> a.has("media:CONNECTED") && b.has("media:CONNECTED") && a.has("remote") && b.has("remote"), T);
        return in;
    }

    @Test
    public void makeCallReachesTheCallee() {
        MilatroCall out = call("bob");
        MilatroCall in = incoming(bob, b);
        assertEquals("alice", in.getFrom());
        assertEquals(out.getCallId(), in.getCallId());
        // A call between two internal users is reported as peer-to-peer.
        assertTrue(in.isP2P());
        await(() -> a.has("local"), T);
    }

    @Test
    public void ringAndAnswerConnectBothSides() {
        MilatroCall out = call("bob");
        MilatroCall in = incoming(bob, b);
        Results.Status rang = new Results.Status();
        in.ringing(rang);
        await(() -> a.has("RINGING:Ringing") && rang.ok, T);
        Results.Status answered = new Results.Status();
        in.answer(answered);
        await(() -> a.has("media:CONNECTED") && b.has("media:CONNECTED") && a.has("remote") && b.has("remote"), T);
        assertTrue(answered.ok);
        // Alice must hear ringing before the answer, so the order of events matters as well as
        // their presence.
        assertTrue(a.log.indexOf("RINGING:Ringing") < a.log.indexOf("ANSWERED:Starting"));
        // Once connected, both legs report status 1000.
        assertEquals(1000, out.getCallStatus());
        assertEquals(1000, in.getCallStatus());
    }

    @Test
    public void rejectMakesTheCallerBusyAndReleasesTheCall() {
        MilatroCall out = call("bob");
        incoming(bob, b).reject(null);
        await(() -> a.has("BUSY:Busy Here"), T);
        // Release means the call leaves alice's callsByCallId and its peerSession is cleared.
        await(() -> !alice.client.callsByCallId.containsKey(out.getCallId()) && out.peerSession == null, T);
    }

    @Test
    public void hangUpEndsTheCallOnTheOtherSide() throws Exception {
        MilatroCall out = call("bob");
        MilatroCall in = answer(incoming(bob, b));
        // Both sides have stats to upload when the call ends.
        await(() -> out.statsLog.length() > 0 && in.statsLog.length() > 0, T);
        // Each Volley request queue that starts adds four dispatcher threads. Counting them before
        // the hangup lets the last assertion show that the two stats uploads started at most one
        // new queue.
        long dispatchers = volleyDispatchers();
        Results.Status hungUp = new Results.Status();
        out.hangup(hungUp);
        await(() -> hungUp.ok && b.has("ENDED:Ended"), T);
        assertEquals(MilatroCall.SignalingState.ENDED, out.getState());
        // The callee's status becomes 487 after the caller hangs up.
        assertEquals(487, in.getCallStatus());
        await(() -> bob.client.callsByCallId.isEmpty(), T);
        // Waiting on an empty task makes sure earlier work queued on bob's scheduler has finished
        // before reportTimer is checked.
        bob.client.scheduler.submit(() -> { }).get(T, TimeUnit.MILLISECONDS);
        // The call released on bob's side stops its report timer; both uploads share one request queue.
        assertNull(in.reportTimer);
        assertTrue(volleyDispatchers() - dispatchers <= 4);
    }

    @Test
    public void hangUpBeforeAnswerDeclinesTheIncomingCall() {
        call("bob");
        MilatroCall in = incoming(bob, b);
        Results.Status hungUp = new Results.Status();
        in.hangup(hungUp);
        // When the callee hangs up before answering, its own call ends and the caller sees BUSY.
        await(() -> hungUp.ok && b.has("ENDED:Ended") && a.has("BUSY:Busy Here"), T);
        await(() -> bob.client.callsByCallId.isEmpty(), T);
    }

    @Test
    public void muteVideoUpgradeSwitchCameraAndViews() throws Exception {
        MilatroCall out = call("bob");
        MilatroCall in = answer(incoming(bob, b));
        out.mute(true);
        await(() -> !enabled(out.peerSession.audioTrack), T);

        // A voice call upgraded to video re-offers; the other side turns into a video call.
        int remotes = count(b, "remote");
        // The count of remote events is taken first, so a new remote stream from the re-offer can
        // be told apart from the one logged at answer time.
        out.enableVideo(true);
        await(() -> count(b, "remote") > remotes && in.isVideoCall(), T);
        // The callee's local stream is the same object as its peer session's media stream.
        assertSame(in.peerSession.mediaStream, in.localStream);
        assertEquals(1, in.remoteStream.videoTracks.size());
        assertTrue(out.isVideoCall());
        in.renderRemoteView2();
        // Rendering the remote view gives it an EGL context.
        assertNotNull(in.getRemoteView2().eglContext);
        out.renderLocalView(false);
        assertEquals(1, out.localStream.videoTracks.size());

        Results.Status switched = new Results.Status();
        out.switchCamera(switched);
        switched.awaitOk();
        // One switch leaves frontCamera false.
        assertFalse(out.frontCamera);

        // Resuming video replaces the camera; hanging up releases the capture thread.
        Object camera = CallMediaManager.videoCapturer;
        SurfaceTextureHelper helper = out.peerSession.surfaceTextureHelper;
        out.resumeVideo();
        // resumeVideo builds a new SurfaceTextureHelper. The old camera must stop capturing and
        // the old helper must be disposed.
        await(() -> out.peerSession.surfaceTextureHelper != helper, T);
        assertFalse(flag(camera, "capturing"));
        assertTrue(flag(helper, "disposed"));
        SurfaceTextureHelper last = out.peerSession.surfaceTextureHelper;
        out.hangup(null);
        await(() -> out.peerSession == null, T);
        // Hanging up also disposes the helper that resumeVideo created.
        assertTrue(flag(last, "disposed"));
    }

    @Test
    public void iceServersWithoutCredentialsStartMedia() throws Exception {
        // A plain STUN server comes without username and credential.
        JSONArray ice = new JSONArray().put(SignalingServer.json("urls", "stun:stun.example.org"));
        // This replaces the stub's CALL_START handling. Bob gets the invite with this ice list,
        // and alice's reply carries callId c1 with the same list.
        h.server.on(RequestType.CALL_START, (c, body) -> {
            h.server.pushToUser("bob", RequestType.CALL_START_FROM_SERVER, SignalingServer.json("callId", "c1",
                    "fromNumber", "alice", "toNumber", "bob", "fromInternal", true, "video", false,
                    "peerToPeerCall", true, "iceServers", ice));
            c.reply(RequestType.CALL_START, body, 0, SignalingServer.json("callId", "c1", "peerToPeerCall", true,
                    "toType", "internal", "iceServers", ice));
        });
        call("bob");
        incoming(bob, b).ringing(null);
        // Both sides still create their local stream even though the ICE entry has no username or
        // credential.
        await(() -> a.has("local") && b.has("local"), T);
    }

    @Test
    public void dtmfHoldCallInfoAndTransfer() throws Exception {
        MilatroCall out = call("bob");
        MilatroCall in = answer(incoming(bob, b));
        Results.Status dtmf = new Results.Status();
        Results.Status hold = new Results.Status();
        Results.Status unHold = new Results.Status();
        Results.Status info = new Results.Status();
        out.sendDTMF("12#", dtmf);
        out.hold(hold);
        out.unHold(unHold);
        out.sendCallInfo(new JSONObject().put("k", "v"), info);
        // Each of the four operations must be acknowledged, and bob's listener receives the info
        // object serialized as {"k":"v"}.
        await(() -> dtmf.ok && hold.ok && unHold.ok && info.ok && b.has("info:{\"k\":\"v\"}"), T);

        // bob hands alice over to carol.
        Device carol = h.connect("carol");
        Results.Status transferred = new Results.Status();
        in.transferToUserId("carol", transferred);
        // The transfer ends bob's leg, and carol receives a call from alice that keeps the same
        // call id.
        await(() -> transferred.ok && b.has("ENDED:Ended") && carol.incomingCalls.size() == 1, T);
        assertEquals("alice", carol.incomingCalls.get(0).getFrom());
        assertEquals(out.getCallId(), carol.incomingCalls.get(0).getCallId());

        Results.Status again = new Results.Status();
        in.transferToUserId("carol", again);
        // A second transfer from bob's ended leg fails with "Call not answered."
        assertEquals("Call not answered.", again.awaitError().getMessage());
    }

    @Test
    public void answeredOnAnotherDeviceReleasesIt() {
        // A tablet that is a second device of bob's also receives the invite.
        Device tablet = h.connect(h.device("bob", "bob-tablet"));
        call("bob");
        Events t = new Events();
        MilatroCall other = incoming(tablet, t);
        // The tablet rings before bob's phone does, so both devices are ringing when bob answers.
        other.ringing(null);
        MilatroCall in = incoming(bob, b);
        in.ringing(null);
        in.answer(null);
        // The tablet's ringing, relayed after bob answered, does not undo the answer.
        for (SignalingServer.Conn c : h.server.connsOf("bob")) {
            if (c.deviceId.equals(bob.client.deviceId)) {
                c.send(RequestType.MSG_FROM_OTHER_DEVICE, SignalingServer.json("type", "CALL_STATE",
                        "data", SignalingServer.json("callId", in.getCallId(), "code", 180)));
            }
        }
        await(() -> a.has("media:CONNECTED") && b.has("media:CONNECTED") && a.has("remote") && b.has("remote"), T);
        assertEquals(1000, in.getCallStatus());
        // The tablet hears that the call was answered elsewhere and releases its peer session.
        await(() -> t.has("elsewhere:ANSWERED") && other.peerSession == null, T);

        // A second answer is refused.
        other.answer(null);
        await(() -> t.has("error:-2:This call is answered from another device."), T);
    }

    @Test
    public void getStatsReportsTheReceivedCounters() {
        MilatroCall out = call("bob");
        answer(incoming(bob, b));
        MilatroCall.MilatroCallStats[] last = new MilatroCall.MilatroCallStats[1];
        await(() -> {
            // Stats are requested again on every poll until the received byte and packet counters
            // are positive. The one-element array lets the lambda hand its result back.
            out.getStats(s -> last[0] = s);
            return last[0] != null && last[0].callBytesReceived > 0 && last[0].callPacketsReceived > 0;
        }, T);
        // The call is voice only, so no video bytes are counted.
        assertEquals(0, last[0].videoBytesReceived);
    }

    @Test
    public void errorsReachTheListeners() {
        // Nobody named "nobody" is connected.
        MilatroCall call = new MilatroCall(alice.client, "alice", "nobody");
        call.setCallListener(a);
        Results.Status made = new Results.Status();
        call.makeCall(made);
        // Calling a user who is not connected fails with code 3, and the same code reaches both
        // the listener and the Status.
        await(() -> made.done() && a.has("error:3:To type is not internal or external."), T);
        assertEquals(3, made.error.getCode());

        // A client that never connected sends nothing.
        MilatroCall offline = new MilatroCall(h.device("dave", "dave").client, "dave", "bob");
        Events d = new Events();
        offline.setCallListener(d);
        offline.makeCall(null);
        await(() -> d.has("error:-1:MilatroClient has not been connected yet."), T);

        // Answering a call the server no longer has.
        call("bob");
        MilatroCall in = incoming(bob, b);
        in.ringing(null);
        in.reject(null);
        await(() -> a.has("BUSY:Busy Here"), T);
        // Bob's reject has already ended the call on the server side, so the later answer fails
        // with error -1.
        in.answer(null);
        await(() -> b.has("error:-1:This call does not exist on Milatro server."), T);
    }

    @Test
    public void stateCodesMapToSignalingStates() throws Exception {
        MilatroCall out = call("bob");
        // Codes 100, 183 and 408 are pushed in order and must log CALLING, RINGING and ENDED as
        // the last three entries.
        push("alice", RequestType.CALL_STATE_FROM_SERVER, "callId", out.getCallId(), "code", 100);
        push("alice", RequestType.CALL_STATE_FROM_SERVER, "callId", out.getCallId(), "code", 183);
        push("alice", RequestType.CALL_STATE_FROM_SERVER, "callId", out.getCallId(), "code", 408);
        await(() -> a.has("ENDED:Ended"), T);
        assertEquals(List.of("CALLING:Calling", "RINGING:Ringing", "ENDED:Ended"), a.log.subList(a.log.size() - 3, a.log.size()));
        await(() -> alice.client.callsByCallId.isEmpty(), T);
    }

    @Test
    public void onlyTheAnsweringDevicesSdpIsApplied() throws Exception {
        MilatroCall out = call("bob");
        MilatroCall in = incoming(bob, b);
        // Another device of bob's sent its answer before bob answered.
        push("alice", RequestType.CALL_SDP_CANDIDATE_FROM_SERVER, "callId", out.getCallId(), "deviceId", "bob-old",
                "type", "sdp", "data", new JSONObject().put("type", "answer").put("sdp", "v=0\r\n").toString());
        await(() -> alice.client.signalingByCallId.containsKey(out.getCallId() + "bob-old"), T);
        answer(in);
        assertTrue(alice.client.signalingByCallId.containsKey(out.getCallId() + "bob-old"));
        // After the answer, bob-old's entry is still there unused, and alice's peer is bob's
        // answering device.
        assertEquals(bob.client.deviceId, out.peerDeviceId);
    }

    void push(String user, RequestType type, Object... kv) {
        // pushToUser returns how many connections it reached, and here that must be exactly one.
        assertEquals(1, h.server.pushToUser(user, type, SignalingServer.json(kv)));
    }

    static int count(Events e, String event) {
        int n = 0;
        for (String s : e.log) {
            n += s.equals(event) ? 1 : 0;
        }
        return n;
    }

    /** A stand-in's flag (camera "capturing", texture helper "disposed"): the code reads none, so the stand-ins have no getter. */
    static boolean flag(Object standIn, String name) {
        try {
            // getDeclaredField looks only at fields declared on the object's own class, not on its
            // superclasses.
            Field f = standIn.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(standIn);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of silently reading as false.
            throw new AssertionError(e);
        }
    }

    /** Live Volley network threads: each request queue started keeps four. */
    static long volleyDispatchers() {
        // Counts the live threads that are Volley NetworkDispatcher instances.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** The stand-in track's enabled flag: the code calls no getter of it, so the stand-in has none. */
    static boolean enabled(AudioTrack track) {
        try {
            // The field is looked up on AudioTrack itself, so this works for any AudioTrack
            // instance.
            Field f = AudioTrack.class.getDeclaredField("enabled");
            f.setAccessible(true);
            return f.getBoolean(track);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
