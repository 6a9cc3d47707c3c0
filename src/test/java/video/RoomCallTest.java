/*
 * Tests room calls end to end: alice's client places a MilatroCall2 to bob, and bob's Device
 * records the invite. An Events listener on each side logs every callback as a string, and tests
 * poll that log with StandIns.await. call() returns only once the caller is CALLING and bob holds
 * the invite, and listen() attaches a listener to a device's first invite. The tests cover
 * answering, rejecting, cancelling, answering on another device, calling an offline user and
 * server-pushed state codes, checking logs, call status codes and release.
 */
package video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.StandIns.await;

import android.app.Activity;
import android.content.Intent;

import com.milatro.call.MilatroCall2;
import com.milatro.call.ScreenTrackAddHandler;
import com.milatro.call.ScreenTrackAddTask;
import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import signaling.RequestType;
import stubs.server.SignalingServer;
import support.Device;
import support.Results;
import support.TwoUsers;

/** Room calls (MilatroCall2) between connected users, through the public API. */
@RunWith(RobolectricTestRunner.class)
public class RoomCallTest extends TwoUsers {

    /** A call's events, as "STATE:reason", "remote", "local", "info:k", "elsewhere:STATE". */
    static final class Events implements MilatroCall2.MilatroCallListener {
        /**
         * Entries keep their order and duplicates, so count() can tell a second "local" or
         * "remote" from the first; state entries leave out the SIP code and reason.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        /**
         * Added tracks in arrival order; tests index into it, e.g. entry 1 is the shared screen
         * after the second camera.
         */
        final List<MilatroVideoTrack> added = new CopyOnWriteArrayList<>();
        volatile MilatroCall2.MilatroCallStats stats;

        boolean has(String event) {
            return log.contains(event);
        }

        public void onSignalingStateChange(MilatroCall2 call, MilatroCall2.SignalingState state, String reason, int sipCode, String sipReason) {
            log.add(state + ":" + reason);
        }

        public void onError(MilatroCall2 call, int code, String message) {
            log.add("error:" + code);
        }

        public void onMediaStateChange(MilatroCall2 call, MilatroCall2.MediaState mediaState) {
            log.add("media:" + mediaState);
        }

        public void onLocalStream(MilatroCall2 call) {
            log.add("local");
        }

        public void onRemoteStream(MilatroCall2 call) {
            log.add("remote");
        }

        public void onVideoTrackAdded(MilatroVideoTrack track) {
            log.add("added:" + track.getUserId());
            added.add(track);
        }

        public void onVideoTrackRemoved(MilatroVideoTrack track) {
            log.add("removed");
        }

        public void onTrackMediaStateChange(String userId, MilatroVideoTrack.MediaType mediaType, boolean enabled) {
            log.add(userId + ":" + mediaType + ":" + enabled);
        }

        public void onCallInfo(MilatroCall2 call, JSONObject callInfo) {
            log.add("info:" + callInfo.optString("k"));
        }

        public void onHandledOnAnotherDevice(MilatroCall2 call, MilatroCall2.SignalingState state, String description) {
            log.add("elsewhere:" + state);
        }
    }

    /** alice calls bob; returns alice's call once bob's device has the invite. */
    MilatroCall2 call(Events events) {
        MilatroCall2 call = new MilatroCall2(alice.client, "alice", "bob");
        call.setVideoCall(true);
        call.setCallListener(events);
        Results.Status made = new Results.Status();
        call.makeCall(made);
        // All three must hold: the server accepted the call, the caller logged CALLING, and bob's
        // device has exactly one invite.
        await(() -> made.ok && events.has("CALLING:Calling") && bob.incomingCalls2.size() == 1, 5000);
        return call;
    }

    static long count(Events events, String event) {
        return events.log.stream().filter(event::equals).count();
    }

    static MilatroCall2 listen(Device d, Events events) {
        // Takes the first invite; each test places one call, so index 0 is that call.
        MilatroCall2 call = d.incomingCalls2.get(0);
        call.setCallListener(events);
        return call;
    }

    @Test
    public void answeredCallConnectsBothSidesThenHangUpEndsIt() throws Exception {
        Events a = new Events();
        MilatroCall2 out = call(a);
        Events b = new Events();
        MilatroCall2 in = listen(bob, b);
        // Both ends share the callId, which the server also uses to address pushes, as in
        // callStateCodesFromTheServer.
        assertEquals(out.callId, in.callId);
        assertTrue(in.isVideoCall());

        in.ringing(null);
        await(() -> a.has("RINGING:Ringing"), 5000);
        in.answer(null);
        await(() -> a.has("ANSWERED:Starting") && a.has("remote") && b.has("remote"), 5000);
        // A separate wait, once signaling and remote streams are in, for local streams and
        // connected media on both sides.
        await(() -> a.has("local") && b.has("local") && a.has("media:CONNECTED") && b.has("media:CONNECTED"), 5000);
        assertEquals("bob", out.remoteVideoTrack.getUserId());
        assertEquals("alice", in.remoteVideoTrack.getUserId());

        Results.Status info = new Results.Status();
        out.sendCallInfo(new JSONObject().put("k", "v"), info);
        await(() -> b.has("info:v") && info.ok, 5000);

        // Video off on one side reaches the other; a second camera track is added to the call.
        out.enableVideo(false);
        await(() -> b.has("alice:VIDEO:false"), 5000);
        Results.Status added = new Results.Status();
        MilatroVideoTrack second = MilatroVideo.createLocalVideoTrack(alice.client.context,
                new MilatroVideoTrack.Options().video(true));
        out.addVideoTrack(second, added);
        await(() -> added.ok && a.has("added:alice") && b.has("added:alice"), 5000);
        // The second track was created with video only, so bob sees its audio off.
        assertFalse(b.added.get(0).audioEnabled());

        // A screen shared into the call reaches bob as a screen track.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MilatroScreenCapture capture = new MilatroScreenCapture.Builder().buildWithActivity(activity);
        Results.Status shared = new Results.Status();
        // The handler's task adds the capture to the call out and reports to shared; createCapture
        // then hands over the grant data, as an app would from onActivityResult.
        capture.startCapture(7, new ScreenTrackAddHandler(new ScreenTrackAddTask(out, capture, shared)));
        capture.createCapture(new Intent());
        await(() -> shared.ok && b.added.size() == 2, 5000);
        assertTrue(b.added.get(1).isScreenCapture());

        // The camera switches; a new quality republishes the local track, which bob takes as
        // the call's remote video again.
        Results.Status switched = new Results.Status();
        out.switchCamera(switched);
        out.setVideoQuality(MilatroCall2.VideoQuality.QUALITY_288P);
        // Each side needs a second stream event after the switch and the new quality: one more
        // "local" on alice and one more "remote" on bob.
        await(() -> switched.ok && count(a, "local") == 2 && count(b, "remote") == 2, 5000);
        assertFalse(out.isFrontCamera);

        // alice takes her camera out, then the second one: bob is told only of the second.
        out.room.unpublish(out.localVideoTrack, null);
        out.room.unpublish(second, null);
        await(() -> b.has("removed"), 5000);

        // A short real-time pause before asking for stats, which must already count bytes
        // received.
        Thread.sleep(100);
        out.getStats(s -> a.stats = s);
        await(() -> a.stats != null, 5000);
        assertTrue(a.stats.videoBytesReceived > 0 && a.stats.callBytesReceived > 0);

        Results.Status hungUp = new Results.Status();
        out.hangup(hungUp);
        await(() -> hungUp.ok && b.has("ENDED:Ended"), 5000);
        assertEquals(MilatroCall2.SignalingState.ENDED, out.getState());
        // Hanging up an answered call leaves both ends at 487, the same status a callee gets when
        // the caller cancels before answering; a rejection gives 486 instead.
        assertEquals(487, out.getCallStatus());
        assertEquals(487, in.getCallStatus());
        assertNull(out.room);
        // bob's call is released and no longer kept in his client's map of calls by id.
        await(() -> in.released && bob.client.call2sByCallId.isEmpty(), 5000);
    }

    @Test
    public void rejectEndsItForTheCaller() {
        Events a = new Events();
        MilatroCall2 out = call(a);
        Events b = new Events();
        Results.Status rejected = new Results.Status();
        listen(bob, b).reject(rejected);
        // The caller sees BUSY with the reason "Busy Here" while the callee's own call ends.
        await(() -> a.has("BUSY:Busy Here") && b.has("ENDED:Ended") && rejected.ok, 5000);
        await(() -> out.released, 5000);
        assertEquals(486, out.getCallStatus());
    }

    @Test
    public void cancelBeforeAnswerReachesTheCallee() {
        Events a = new Events();
        MilatroCall2 out = call(a);
        Events b = new Events();
        MilatroCall2 in = listen(bob, b);
        // Hanging up before bob answers cancels the call; no answer is awaited.
        out.hangup(null);
        await(() -> b.has("ENDED:Ended") && in.released, 5000);
        assertEquals(487, in.getCallStatus());
    }

    @Test
    public void hangUpBeforeTheServerMadeTheRoomStillCancels() {
        Events a = new Events();
        MilatroCall2 out = new MilatroCall2(alice.client, "alice", "bob");
        out.setCallListener(a);
        // Both are queued before the request goes out, as when the app hangs up at once.
        alice.client.scheduler.execute(() -> {
            out.makeCall(null);
            out.hangup(null);
        });
        // The server still made the room and sent the invite, so bob's device gets it, already
        // released.
        await(() -> bob.incomingCalls2.size() == 1 && bob.incomingCalls2.get(0).released, 5000);
        // The caller never joins the room the server made.
        assertNull(out.room);
        assertEquals(List.of(), a.log);
    }

    @Test
    public void answeredOnAnotherDevice() {
        // bob's second device, with its own storage, is connected before the call so both of his
        // devices get the invite.
        Device tablet = h.connect(h.device("bob", "bob-tablet"));
        Events a = new Events();
        call(a);
        await(() -> tablet.incomingCalls2.size() == 1, 5000);
        Events onTablet = new Events();
        MilatroCall2 other = listen(tablet, onTablet);
        // bob's phone answers with a throwaway listener; only the tablet's reaction is checked.
        listen(bob, new Events()).answer(null);
        await(() -> onTablet.has("elsewhere:ANSWERED") && a.has("ANSWERED:Starting"), 5000);
        assertTrue(other.answeredElsewhere);

        // The tablet can no longer take the call.
        Results.Status late = new Results.Status();
        other.ringing(late);
        // Once the call is answered elsewhere, ringing from the tablet is refused with this
        // message.
        assertEquals("The call answered on another device", late.awaitError().getMessage());
    }

    @Test
    public void callToAnOfflineUserFails() {
        Events a = new Events();
        MilatroCall2 call = new MilatroCall2(alice.client, "alice", "nobody");
        call.setCallListener(a);
        Results.Status made = new Results.Status();
        call.makeCall(made);
        // The refusal arrives both as the Status error and as listener error code 3.
        await(() -> made.done() && a.has("error:3"), 5000);
        assertEquals("The callee is not online", made.error.getMessage());
    }

    @Test
    public void callStateCodesFromTheServer() {
        Events a = new Events();
        MilatroCall2 out = call(a);
        // "local" arrives on its own schedule; waiting for it means exactly one can be removed
        // before the log is compared.
        await(() -> a.has("local"), 5000);
        // Pushed in this order, the codes map as the expected log shows: 100 gives a second
        // "CALLING:Calling" after the one from call(), 183 gives "RINGING:Ringing", 181 gives
        // "CALLING:", and 500 gives "ENDED:Ended".
        for (int code : new int[] {100, 183, 181, 500}) {
            h.server.pushToUser("alice", RequestType.VIDEO_ROOM_CALL_STATE_FROM_SERVER, SignalingServer.json("callId", out.callId, "code", code));
        }
        await(() -> a.has("ENDED:Ended") && out.released, 5000);
        a.log.remove("local");
        assertEquals(List.of("CALLING:Calling", "CALLING:Calling", "RINGING:Ringing", "CALLING:", "ENDED:Ended"), a.log);
        // The call keeps the last code pushed as its status.
        assertEquals(500, out.getCallStatus());
    }
}
