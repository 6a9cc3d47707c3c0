package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.server.SignalingServer.json;
import static support.StandIns.await;

import app.order.ConversationDatabase;
import app.order.MessageCreatedComparator;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import signaling.RequestType;
import support.Device;
import support.Results;
import support.TwoUsers;

/** Messages between two connected users, through Conversation/Message/MilatroClient, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends TwoUsers {

    /** The change events a client reported, with each message's state when it was reported. */
    static final class Changes implements ChangeEventListener {
        final List<MilatroChange> log = new CopyOnWriteArrayList<>();
        /**
         * Holds strings such as "UPDATE:hello bob:SENT", taken when reported, so the order of
         * states stays checkable even if the message object changes afterwards.
         */
        final List<String> states = new CopyOnWriteArrayList<>();

        @Override
        public void onChangeEvent(MilatroChange change) {
            log.add(change);
            if (change.getObject() instanceof Message) {
                Message m = (Message) change.getObject();
                states.add(change.getChangeType() + ":" + m.getText() + ":" + m.getState());
            }
        }

        /**
         * Scans in arrival order and returns the first change of that type whose message text
         * equals text, or null if none matches.
         */
        Message message(MilatroChange.Type type, String text) {
            for (MilatroChange c : log) {
                if (c.getChangeType() == type && c.getObject() instanceof Message && text.equals(((Message) c.getObject()).getText())) {
                    return (Message) c.getObject();
                }
            }
            return null;
        }
    }

    Changes aliceChanges = new Changes();
    Changes bobChanges = new Changes();
    Conversation conv;

    @Before
    public void setUp() {
        alice.client.setChangeEventListener(aliceChanges);
        bob.client.setChangeEventListener(bobChanges);
        Results.Value<Conversation> created = new Results.Value<>();
        alice.client.createConversation(new ArrayList<>(List.of(new User("bob"))), created);
        conv = created.awaitValue();
        assertNotNull(conv);
    }

    Message row(Device d, Message m) {
        // Looks the message up by its server id with false, whereas send looks up by local id with
        // true.
        return ConversationDatabase.getInstance(d.client.getContext()).getMessage(conv.getId(), m.getId(), d.client.getUserId(), false);
    }

    /** Sends m; returns the stored row once it carries the server's id. */
    Message send(Device d, Message m) {
        Results.Status sent = new Results.Status();
        conv.sendMessage(d.client, m, sent);
        ConversationDatabase db = ConversationDatabase.getInstance(d.client.getContext());
        // Waits up to 10 s for both the success callback and a stored row that has the server's
        // id.
        await(() -> sent.ok && db.getMessage(conv.getId(), m.getLocalId(), d.client.getUserId(), true).getId() != null, 10000);
        // Returns the re-read stored row rather than m.
        return db.getMessage(conv.getId(), m.getLocalId(), d.client.getUserId(), true);
    }

    /** Loads the user's conversation list, which stores the conversation on that device. */
    void syncConversations(Device d) {
        Results.Value<List<Conversation>> list = new Results.Value<>();
        // Asks for up to 10 recent conversations; awaiting the result means the device has stored
        // them.
        d.client.getLastConversations(10, list);
        list.awaitValue();
    }

    /** Bob's copy of a message, once his client stored it. */
    Message received(String text) {
        // Polls until bob's INSERT appears, then looks it up again to return it.
        await(() -> bobChanges.message(MilatroChange.Type.INSERT, text) != null, 5000);
        return bobChanges.message(MilatroChange.Type.INSERT, text);
    }

    File file(String name, int size) throws Exception {
        // Written into alice's cache directory as size zero bytes; an existing file of that name
        // is overwritten.
        File f = new File(alice.client.getContext().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    @Test
    public void sendTextMessage() {
        Message m = new Message(Message.Type.TEXT, "hello bob");
        Results.Status sent = new Results.Status();
        conv.sendMessage(alice.client, m, sent);
        sent.awaitOk();

        Message got = received("hello bob");
        assertEquals("alice", got.getSenderId());
        // From bob's side the message is typed RECEIVE, with alice as sender.
        assertEquals(Message.MsgType.RECEIVE, got.getMsgType());
        // Alice's row: sent with the server's id and sequence (2: the conversation opened with 1),
        // then delivered once Bob's client reported it.
        await(() -> aliceChanges.states.contains("UPDATE:hello bob:DELIVERED"), 5000);
        assertTrue(aliceChanges.states.contains("UPDATE:hello bob:SENT"));
        // SENT must be reported before DELIVERED.
        assertTrue(aliceChanges.states.indexOf("UPDATE:hello bob:SENT") < aliceChanges.states.indexOf("UPDATE:hello bob:DELIVERED"));
        Message row = ConversationDatabase.getInstance(alice.client.getContext()).getMessage(conv.getId(), m.getLocalId(), "alice", true);
        // Alice's local row is matched by local id, and its server id must equal bob's copy.
        assertEquals(got.getId(), row.getId());
        assertEquals(2, row.getSequence());
        assertEquals(Message.State.DELIVERED, row.getState());
    }

    @Test
    public void sendFileMessageUploadsThenSends() throws Exception {
        // A 40000-byte file, so the test expects more than one progress report.
        File f = file("notes.txt", 40000);
        Message m = new Message(Message.Type.FILE, "");
        m.setFilePath(f.getPath());
        m.setFileName("notes.txt");
        m.setFileLength(f.length());
        List<Integer> progress = new CopyOnWriteArrayList<>();
        Results.Status done = new Results.Status();
        // Forwards success to done and records each progress percentage; errors are not forwarded.
        StatusListener sent = new StatusListener() {
            @Override
            public void onSuccess() {
                done.onSuccess();
            }

            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }
        };
        conv.sendMessage(alice.client, m, sent);
        done.awaitOk();
        assertTrue(progress.size() > 1);
        // The last progress value must be at least 99.
        assertTrue(progress.get(progress.size() - 1) >= 99);

        await(() -> bobChanges.log.stream().anyMatch(c -> c.getObject() instanceof Message && ((Message) c.getObject()).getType() == Message.Type.FILE), 5000);
        Message got = bobChanges.log.stream().map(MilatroChange::getObject).filter(o -> o instanceof Message)
                .map(o -> (Message) o).filter(o -> o.getType() == Message.Type.FILE).findFirst().get();
        assertEquals("notes.txt", got.getFileName());
        assertEquals(40000, got.getFileLength());
        // Both sides hold the same URL, and downloading it yields all 40000 bytes.
        assertEquals(m.getFileUrl(), got.getFileUrl());
        try (InputStream in = new URL(got.getFileUrl()).openStream()) {
            assertEquals(40000, in.readAllBytes().length);
        }
    }

    @Test
    public void refusedUploadReachesOnErrorAndDropsTheMessage() throws Exception {
        // With this token the upload is refused: the callback gets code 2, and a DELETE change
        // removes alice's stored row.
        alice.client.accessToken = "expired-token";
        Message m = new Message(Message.Type.FILE, "");
        m.setFilePath(file("a.bin", 10).getPath());
        Results.Status sent = new Results.Status();
        conv.sendMessage(alice.client, m, sent);
        await(() -> sent.error != null && aliceChanges.log.stream().anyMatch(c -> c.getChangeType() == MilatroChange.Type.DELETE), 10000);
        assertEquals(2, sent.error.getCode());
        assertNull(ConversationDatabase.getInstance(alice.client.getContext()).getMessage(conv.getId(), m.getLocalId(), "alice", true));
    }

    @Test
    public void loadMessagesAttachmentsAndById() throws Exception {
        send(alice, new Message(Message.Type.TEXT, "one"));
        Message two = send(alice, new Message(Message.Type.TEXT, "two"));
        Message photo = new Message(Message.Type.FILE, "");
        photo.setFilePath(file("p.bin", 100).getPath());
        send(alice, photo);

        Results.Value<List<Message>> loaded = new Results.Value<>();
        // With 2 as the last argument, two messages come back: "two" and then the file, leaving
        // out "one".
        conv.getMessagesFromServer(bob.client, 0, 0, 2, loaded);
        assertEquals(2, loaded.awaitValue().size());
        assertEquals("two", loaded.value.get(0).getText());
        assertEquals(Message.Type.FILE, loaded.value.get(1).getType());

        Results.Value<List<Message>> attachments = new Results.Value<>();
        conv.getAttachments(bob.client, attachments);
        // Only the file counts as an attachment, and it has the same URL that alice's message got
        // on upload.
        assertEquals(1, attachments.awaitValue().size());
        assertEquals(photo.getFileUrl(), attachments.value.get(0).getFileUrl());

        Results.Value<List<Message>> byId = new Results.Value<>();
        // The unknown id is skipped instead of failing the call, so one message comes back.
        conv.getMessagesByIds(bob.client, List.of(two.getId(), "unknown"), byId);
        assertEquals(1, byId.awaitValue().size());
        assertEquals("two", byId.value.get(0).getText());
        assertEquals(Message.MsgType.RECEIVE, byId.value.get(0).getMsgType());
    }

    /** A photo and a video that no thumbnail can be made of are still sent. */
    @Test
    public void undecodableMediaIsStillSent() throws Exception {
        // Makes Robolectric's BitmapFactory reject invalid data, so no thumbnail can be decoded
        // from these zero-filled files.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Message photo = new Message(Message.Type.PHOTO, "");
        photo.setFilePath(file("broken.jpg", 100).getPath());
        send(alice, photo);
        Message video = new Message(Message.Type.VIDEO, "");
        video.setFilePath(file("broken.mp4", 100).getPath());
        send(alice, video);
        // Sending still completes, and the video reaches bob.
        await(() -> bobChanges.log.stream().anyMatch(c -> c.getObject() instanceof Message && ((Message) c.getObject()).getType() == Message.Type.VIDEO), 5000);
    }

    /** Each loaded message keeps its own deleted flag, and two of the same time keep the server's order. */
    @Test
    public void loadedMessagesKeepTheirOwnDeletedFlagAndOrder() throws Exception {
        JSONArray two = new JSONArray();
        for (int seq = 1; seq <= 2; seq++) {
            // Both messages have created 5. seq 1 has deletedStatus 0 and seq 2 has 1, so m1 is
            // live and m2 deleted.
            two.put(json("convId", conv.getId(), "id", "m" + seq, "created", 5, "user", "alice", "seq", seq,
                    "type", Message.Type.PHOTO.getValue(), "content", json("content", "p" + seq), "deletedStatus", seq - 1));
        }
        for (RequestType t : List.of(RequestType.CHAT_MESSAGE_LOAD, RequestType.CHAT_CONVERSATION_ATTACHMENT, RequestType.GET_MESSAGES_INFO)) {
            // Answers all three request types with the same body. It carries both "msgs" and
            // "listMsgs", plus a conversation-level deletedStatus of 0 that must not override each
            // message's own flag.
            h.server.on(t, (c, b) -> c.reply(t, b, 0, json("convId", conv.getId(), "deletedStatus", 0, "msgs", two, "listMsgs", two)));
        }
        Results.Value<List<Message>> loaded = new Results.Value<>();
        conv.getMessagesFromServer(bob.client, 0, 0, 20, loaded);
        Results.Value<List<Message>> attachments = new Results.Value<>();
        conv.getAttachments(bob.client, attachments);
        Results.Value<List<Message>> byId = new Results.Value<>();
        conv.getMessagesByIds(bob.client, List.of("m1", "m2"), byId);
        // Each path must give p1 first and not deleted, and the second message deleted.
        for (List<Message> got : List.of(loaded.awaitValue(), attachments.awaitValue(), byId.awaitValue())) {
            assertEquals("p1", got.get(0).getText());
            assertFalse(got.get(0).isDeleted());
            assertTrue(got.get(1).isDeleted());
        }
        // The comparator must return 0 when a loaded message is compared with itself.
        assertEquals(0, new MessageCreatedComparator().compare(loaded.value.get(0), loaded.value.get(0)));
    }

    @Test
    public void loadAndByIdWithNothingFoundAreErrors() {
        Results.Value<List<Message>> loaded = new Results.Value<>();
        conv.getMessagesFromServer(bob.client, 0, 0, 20, loaded);
        // A load that finds nothing is reported as error -3, not as an empty list.
        assertEquals(-3, loaded.awaitError().getCode());
        Results.Value<List<Message>> byId = new Results.Value<>();
        conv.getMessagesByIds(bob.client, List.of("nope"), byId);
        // A lookup of only unknown ids is error -100, whereas one known id among unknown ones
        // succeeded above.
        assertEquals(-100, byId.awaitError().getCode());
    }

    @Test
    public void markReadTurnsTheSendersMessageRead() {
        send(alice, new Message(Message.Type.TEXT, "read me"));
        Message got = received("read me");
        Results.Status read = new Results.Status();
        // Bob marks his received copy as read.
        got.markAsRead(bob.client, read);
        read.awaitOk();
        await(() -> aliceChanges.states.contains("UPDATE:read me:READ"), 5000);
        // Bob's own stored row becomes READ as well.
        assertEquals(Message.State.READ, ConversationDatabase.getInstance(bob.client.getContext())
                .getMessage(conv.getId(), got.getId(), "bob", false).getState());
    }

    /** The state of loaded own messages follows the other side's received and seen sequence numbers. */
    @Test
    public void loadedOwnMessagesTakeStateFromReceipts() {
        send(alice, new Message(Message.Type.TEXT, "m1"));
        send(alice, new Message(Message.Type.TEXT, "m2"));
        // Only m1 is marked read, so bob has received m1 and m2 but seen only m1.
        Message m1 = received("m1");
        received("m2");
        Results.Status read = new Results.Status();
        m1.markAsRead(bob.client, read);
        await(() -> aliceChanges.states.contains("UPDATE:m1:READ"), 5000);

        Results.Value<List<Message>> loaded = new Results.Value<>();
        conv.getMessagesFromServer(alice.client, 0, 0, 20, loaded);
        // Worked case: m1 has seq 2 and m2 seq 3; bob's seen sequence is 2 and received is 3, so
        // m1 loads as READ and m2 as DELIVERED.
        assertEquals("m1", loaded.awaitValue().get(0).getText());
        assertEquals(Message.State.READ, loaded.value.get(0).getState());
        assertEquals(Message.State.DELIVERED, loaded.value.get(1).getState());
        // Loaded from alice's side, her own message is typed SEND.
        assertEquals(Message.MsgType.SEND, loaded.value.get(1).getMsgType());
    }

    /** Each type's own fields reach the receiver, pushed and loaded. */
    @Test
    public void typedContentIsParsedOnBothPaths() throws Exception {
        Message loc = new Message(Message.Type.LOCATION, "here");
        loc.setLatitude(21.5);
        loc.setLongitude(105.25);
        // Location, sticker and contact are sent in that order, which is the order loading returns
        // them.
        send(alice, loc);
        Message sticker = new Message(Message.Type.STICKER, "st");
        sticker.setStickerCategory("cats");
        sticker.setStickerName("happy");
        sticker.setCustomData(new JSONObject().put("k", "v"));
        send(alice, sticker);
        Message contact = new Message(Message.Type.CONTACT, "card");
        contact.setContact("BEGIN:VCARD");
        send(alice, contact);

        // The pushed path: the sticker name and custom data arrive intact.
        Message pushed = received("st");
        assertEquals("happy", pushed.getStickerName());
        assertEquals("v", pushed.getCustomData().getString("k"));
        Results.Value<List<Message>> loaded = new Results.Value<>();
        conv.getMessagesFromServer(bob.client, 0, 0, 20, loaded);
        // The loaded path: the zero delta demands exact coordinates.
        assertEquals(21.5, loaded.awaitValue().get(0).getLatitude(), 0);
        assertEquals(105.25, loaded.value.get(0).getLongitude(), 0);
        assertEquals("cats", loaded.value.get(1).getStickerCategory());
        assertEquals("BEGIN:VCARD", loaded.value.get(2).getContact());
        assertEquals(Message.Type.CONTACT, loaded.value.get(2).getType());
    }

    @Test
    public void deleteRevokeEditPinAndUpdateAttachment() throws Exception {
        Message keep = send(alice, new Message(Message.Type.TEXT, "keep"));
        Message gone = send(alice, new Message(Message.Type.TEXT, "gone"));
        Message bobsKeep = received("keep");
        received("gone");

        // Edit: Bob's copy gets the new text; only the sender may edit.
        Results.Status edited = new Results.Status();
        // Alice edits her own message; bob receives an UPDATE, and his stored row gets the new
        // text.
        keep.edit(alice.client, "kept", edited);
        await(() -> edited.ok && bobChanges.message(MilatroChange.Type.UPDATE, "kept") != null, 5000);
        assertEquals("kept", row(bob, bobsKeep).getText());
        Results.Status notMine = new Results.Status();
        bobsKeep.edit(bob.client, "hijack", notMine);
        // Bob editing alice's message fails with code 1.
        assertEquals(1, notMine.awaitError().getCode());

        // Revoke: removed on both sides.
        Results.Status revoked = new Results.Status();
        // Revokes by server id; both the recipient's and the sender's rows are removed.
        alice.client.revokeMessages(conv.getId(), new JSONArray().put(gone.getId()), false, revoked);
        // Alice's listener hears of success before her own row goes.
        await(() -> revoked.ok && bobChanges.log.stream().anyMatch(c -> c.getChangeType() == MilatroChange.Type.DELETE)
                && row(alice, gone) == null, 5000);
        // Revoking removes the message from bob's database too.
        assertNull(row(bob, gone));

        // Pin then unpin: the pinned id on both sides.
        syncConversations(bob);
        // bob syncs first so his database holds the conversation, which pinnedId reads.
        Results.Status pinned = new Results.Status();
        conv.pinMessage(bob.client, keep.getId(), true, pinned);
        // bob pins, and both devices' stored conversations carry the pinned id.
        await(() -> pinned.ok && keep.getId().equals(pinnedId(alice)) && keep.getId().equals(pinnedId(bob)), 5000);
        // alice unpins, and both sides then hold an empty pinned id.
        conv.pinMessage(alice.client, keep.getId(), false, new Results.Status());
        await(() -> "".equals(pinnedId(alice)) && "".equals(pinnedId(bob)), 5000);

        // Delete: only Bob's copy.
        Results.Status deleted = new Results.Status();
        // Deleting removes only bob's copy, while alice's row stays.
        bob.client.deleteMessages(conv.getId(), new JSONArray().put(keep.getId()), deleted);
        deleted.awaitOk();
        assertNull(row(bob, keep));
        assertNotNull(row(alice, keep));

        // updateAttachment: the local file path of a stored message.
        Message local = row(alice, keep);
        local.setFilePath("/sdcard/kept.txt");
        // Writes the new local file path into alice's stored row, as the re-read confirms.
        alice.client.updateAttachment(local);
        assertEquals("/sdcard/kept.txt", row(alice, keep).getFilePath());
    }

    String pinnedId(Device d) {
        Conversation c = ConversationDatabase.getInstance(d.client.getContext()).getConversation(conv.getId(), d.client.getUserId());
        // Null when the conversation is not stored on that device.
        return c == null ? null : c.pinnedMsgId;
    }
}
