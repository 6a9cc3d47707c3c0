package video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static support.StandIns.await;

import android.app.Activity;
import android.content.Intent;

import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import support.Device;
import support.Results;
import support.TwoUsers;

/** Video rooms through MilatroVideo/MilatroRoom, as an app uses them, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest extends TwoUsers {

    /** Every room event, as "event:detail". */
    static final class Events implements MilatroRoomListener {
        final List<String> log = new CopyOnWriteArrayList<>();
        /**
         * Added tracks are kept here in arrival order rather than logged; tests act on entry 0.
         */
        final List<MilatroVideoTrack> added = new CopyOnWriteArrayList<>();
        /**
         * Latest room error; volatile so the polling test thread sees it.
         */
        volatile MilatroError error;

        boolean has(String event) {
            return log.contains(event);
        }

        public void onConnected(MilatroRoom room) {
            log.add("connected:" + room.getId());
        }

        public void onDisconnected(MilatroRoom room) {
            log.add("disconnected");
        }

        public void onParticipantConnected(MilatroRoom room, RemoteParticipant p) {
            log.add("joined:" + p.getId());
        }

        public void onParticipantDisconnected(MilatroRoom room, RemoteParticipant p) {
            log.add("left:" + p.getId());
        }

        public void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant p) {
            log.add("msg:" + p.getId() + ":" + message.optString("text"));
        }

        public void onError(MilatroRoom room, MilatroError error) {
            this.error = error;
        }

        public void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track) {
            added.add(track);
        }

        public void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track) {
            log.add("removed:" + track.getId());
        }

        public void onVideoTrackNotification(RemoteParticipant p, MilatroVideoTrack track, MilatroVideoTrack.MediaType type) {
            // Logs the flag for the media type that changed, e.g. alice turning audio off shows on
            // bob as "media:alice:AUDIO:false".
            log.add("media:" + p.getId() + ":" + type + ":" + (type == MilatroVideoTrack.MediaType.AUDIO ? track.audioEnabled() : track.videoEnabled()));
        }
    }

    /** A track's media events. */
    static final class Media implements MilatroVideoTrack.Listener {
        /**
         * Set once media arrives and never cleared; state holds the latest media state reported.
         */
        volatile boolean available;
        volatile MilatroVideoTrack.MediaState state;

        public void onMediaAvailable() {
            available = true;
        }

        public void onMediaStateChange(MilatroVideoTrack.MediaState state) {
            this.state = state;
        }
    }

    /**
     * JUnit makes a new instance for each test, so these start empty every time.
     */
    Events aliceEvents = new Events();
    Events bobEvents = new Events();
    MilatroRoom aliceRoom;
    MilatroRoom bobRoom;

    /** A room token from the stand-in's room API, as the app's own server would hand it out. */
    String roomToken() throws Exception {
        // Reads the whole response of the room-create endpoint as UTF-8 JSON; a missing roomToken
        // makes getString throw, failing the test, and try-with-resources closes the stream.
        try (InputStream in = new URL(h.http.url() + "/v1/room/create").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("roomToken");
        }
    }

    MilatroRoom join(Device d, String token, Events events) {
        // connect returns the room at once; joining is done only when the connected event with
        // this room's id is logged.
        MilatroRoom room = MilatroVideo.connect(d.client, token, events);
        await(() -> events.has("connected:" + room.getId()), 5000);
        return room;
    }

    /** alice, then bob, join one new room. */
    void bothJoin() throws Exception {
        // One token for both, so they end up in the same room, as the first test checks by id.
        String token = roomToken();
        aliceRoom = join(alice, token, aliceEvents);
        bobRoom = join(bob, token, bobEvents);
    }

    static MilatroVideoTrack.Options options(boolean audio, boolean video) {
        return new MilatroVideoTrack.Options().audio(audio).video(video);
    }

    MilatroVideoTrack publish(Device d, MilatroRoom room, Media media) {
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(d.client.context, options(true, true));
        // The listener is set before publishing, so media events from the publication reach it.
        track.setListener(media);
        Results.Status published = new Results.Status();
        room.publish(track, published);
        // Fails the test if the server refuses the track, so callers always get a published track.
        published.awaitOk();
        return track;
    }

    @Test
    public void connectSeesTheOtherMembersAndTheirTracks() throws Exception {
        String token = roomToken();
        aliceRoom = join(alice, token, aliceEvents);
        // alice publishes before bob joins, so bob must learn of the track as part of joining.
        MilatroVideoTrack track = publish(alice, aliceRoom, new Media());

        bobRoom = join(bob, token, bobEvents);
        assertEquals(aliceRoom.getId(), bobRoom.getId());
        assertEquals("bob", bobRoom.getLocalParticipant().getId());
        RemoteParticipant other = bobRoom.getRemoteParticipant("alice");
        assertNotNull(other);
        // The participant's tracks are keyed by the track's id, which is the same on both sides.
        MilatroVideoTrack seen = other.tracks.get(track.getId());
        assertTrue(seen.audioEnabled() && seen.videoEnabled() && !seen.isLocal());
        assertEquals(List.of(seen), bobRoom.getRemoteTracks());

        Events refused = new Events();
        // The server does not know this token: the error carries code 1 and the room never leaves
        // CONNECTING.
        MilatroRoom bad = MilatroVideo.connect(bob.client, "no-such-token", refused);
        await(() -> refused.error != null, 5000);
        assertEquals(1, refused.error.getCode());
        assertEquals(MilatroRoom.State.CONNECTING, bad.getState());
    }

    @Test
    public void publishReachesTheOtherMemberAndConnectsMedia() throws Exception {
        bothJoin();

        Media media = new Media();
        MilatroVideoTrack track = publish(alice, aliceRoom, media);
        assertNotNull(track.getId());
        assertEquals("alice", track.getUserId());
        // The publisher's own track reaches CONNECTED media, separately from bob being told of it.
        await(() -> media.state == MilatroVideoTrack.MediaState.CONNECTED, 5000);
        await(() -> bobEvents.added.size() == 1, 5000);
        assertEquals(track.getId(), bobEvents.added.get(0).getId());
        assertEquals("alice", bobEvents.added.get(0).getUserId());
        // The publisher's own track is not one of its room's remote tracks.
        assertTrue(aliceRoom.getRemoteTracks().isEmpty());

        // With no options a track carries nothing.
        MilatroVideoTrack none = MilatroVideo.createLocalVideoTrack(alice.client.context, null);
        assertTrue(none.isLocal() && !none.audioEnabled() && !none.videoEnabled());
    }

    @Test
    public void subscribeGetsTheStreamThenUnsubscribeAndUnpublish() throws Exception {
        bothJoin();
        MilatroVideoTrack track = publish(alice, aliceRoom, new Media());
        await(() -> bobEvents.added.size() == 1, 5000);

        MilatroVideoTrack remote = bobEvents.added.get(0);
        Media media = new Media();
        remote.setListener(media);
        Results.Status subscribed = new Results.Status();
        // subscribed.ok is asserted only after media is available, so success must be reported no
        // later than the media.
        bobRoom.subscribe(remote, options(true, true), subscribed);
        await(() -> media.available, 5000);
        assertTrue(subscribed.ok);
        assertEquals(MilatroVideoTrack.MediaState.CONNECTED, media.state);
        // One video track, as video was asked for; the audio-only test below gets none.
        assertEquals(1, remote.remoteStream.videoTracks.size());
        // The subscription is kept under the server id, where the server's answer found it.
        assertEquals(remote, bobRoom.tracks.get(track.getId()));

        Results.Status unsubscribed = new Results.Status();
        bobRoom.unsubscribe(remote, unsubscribed);
        unsubscribed.awaitOk();

        Results.Status unpublished = new Results.Status();
        aliceRoom.unpublish(track, unpublished);
        // The wait needs both alice's answer and bob's removal event; success is asserted after
        // it.
        await(() -> unpublished.done() && bobEvents.has("removed:" + track.getId()), 5000);
        assertTrue(unpublished.ok);
        // The removal also empties bob's list of remote tracks.
        assertTrue(bobRoom.getRemoteTracks().isEmpty());
    }

    @Test
    public void audioOnlySubscriptionGetsNoVideo() throws Exception {
        bothJoin();
        publish(alice, aliceRoom, new Media());
        await(() -> bobEvents.added.size() == 1, 5000);

        MilatroVideoTrack remote = bobEvents.added.get(0);
        Media media = new Media();
        remote.setListener(media);
        // No options: audio only.
        bobRoom.subscribe(remote, null, null);
        await(() -> media.available, 5000);
        assertEquals(0, remote.remoteStream.videoTracks.size());
        // What the track carries is not what was asked of it.
        assertTrue(remote.videoEnabled());
    }

    @Test
    public void messagesJoinsAndLeave() throws Exception {
        bothJoin();
        // Messages are sent only after alice has seen bob join.
        await(() -> aliceEvents.has("joined:bob"), 5000);

        Results.Status sent = new Results.Status();
        aliceRoom.sendMessage(new JSONObject().put("text", "hi bob"), sent);
        // bob sends without a listener; its delivery is checked through alice's log.
        bobRoom.sendMessage(new JSONObject().put("text", "hi alice"), null);
        await(() -> sent.done() && bobEvents.has("msg:alice:hi bob") && aliceEvents.has("msg:bob:hi alice"), 5000);
        assertTrue(sent.ok);

        Results.Status left = new Results.Status();
        bobRoom.leave(false, left);
        await(() -> left.done() && aliceEvents.has("left:bob"), 5000);
        assertTrue(left.ok);
        // After bob leaves, alice's participant list is empty again.
        assertTrue(aliceRoom.getRemoteParticipants().isEmpty());

        // Once out of the room, sending is refused with the server's code.
        Results.Status refused = new Results.Status();
        bobRoom.sendMessage(new JSONObject().put("text", "late"), refused);
        assertEquals(1, refused.awaitError().getCode());
        assertEquals("Not in the room", refused.error.getMessage());
    }

    @Test
    public void turningMediaOffNotifiesTheOtherMember() throws Exception {
        bothJoin();
        MilatroVideoTrack track = publish(alice, aliceRoom, new Media());

        Results.Status audioOff = new Results.Status();
        track.setMediaEnabled(MilatroVideoTrack.MediaType.AUDIO, false, audioOff);
        track.mute(true);
        // The wait needs both an AUDIO and a VIDEO notification on bob's side, plus the answer to
        // the audio request.
        await(() -> audioOff.done() && bobEvents.has("media:alice:AUDIO:false") && bobEvents.has("media:alice:VIDEO:false"), 5000);
        assertTrue(audioOff.ok);
    }

    @Test
    public void errorsCarryTheServersCodeAndText() throws Exception {
        bothJoin();
        MilatroVideoTrack track = publish(alice, aliceRoom, new Media());
        await(() -> bobEvents.added.size() == 1, 5000);
        MilatroVideoTrack remote = bobEvents.added.get(0);

        // Only the publisher may unpublish or turn off its track.
        Results.Status unpublish = new Results.Status();
        // bob acts on his copy of alice's track; the server refuses both the unpublish and the
        // media change with the same text.
        bobRoom.unpublish(remote, unpublish);
        Results.Status media = new Results.Status();
        remote.setMediaEnabled(MilatroVideoTrack.MediaType.VIDEO, false, media);
        await(() -> unpublish.done() && media.done(), 5000);
        assertEquals("Not your track", unpublish.error.getMessage());
        assertEquals("Not your track", media.error.getMessage());

        // A track that is gone cannot be subscribed, and nothing is kept for it.
        Results.Status unpublished = new Results.Status();
        aliceRoom.unpublish(track, unpublished);
        unpublished.awaitOk();
        Results.Status subscribe = new Results.Status();
        // bob still holds the remote track object after alice unpublished it; subscribing with it
        // fails with code 1.
        bobRoom.subscribe(remote, options(true, true), subscribe);
        assertEquals(1, subscribe.awaitError().getCode());
        assertEquals("No such track in the room", subscribe.error.getMessage());
    }

    @Test
    public void screenCaptureIsPublishedAsAScreenTrack() throws Exception {
        bothJoin();

        // A plain Activity: an AppCompatActivity cannot be built here, as appcompat's generated R
        // classes and appcompat-resources are not on the test class path.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MilatroScreenCapture capture = new MilatroScreenCapture.Builder().buildWithActivity(activity);
        Results.Value<MilatroVideoTrack> captured = new Results.Value<>();
        capture.startCapture(7, captured);
        // The app gets the user's grant in onActivityResult and hands its data on.
        assertEquals(7, Shadows.shadowOf(activity).getNextStartedActivityForResult().requestCode);
        capture.createCapture(new Intent());
        // Read without waiting: this relies on the track being delivered during createCapture.
        MilatroVideoTrack screen = captured.value;
        assertTrue(screen.isScreenCapture() && screen.isLocal());

        Results.Status published = new Results.Status();
        aliceRoom.publish(screen, published);
        await(() -> published.ok && bobEvents.added.size() == 1, 5000);
        MilatroVideoTrack seen = bobEvents.added.get(0);
        // A screen capture carries video only and arrives typed SCREEN on the other side.
        assertTrue(seen.isScreenCapture() && seen.videoEnabled() && !seen.audioEnabled());
        assertEquals(MilatroVideoTrack.TrackType.SCREEN, seen.trackType);
    }
}
