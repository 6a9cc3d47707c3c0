/*
 * Tests conversations, participants, users and typing between alice and bob from TwoUsers,
 * sometimes adding carol. The checks cover server answers, each device's local
 * ConversationDatabase and the MilatroChange events the clients report. Each client gets a Changes
 * listener that logs events so tests can wait for an INSERT, UPDATE or DELETE about one
 * conversation id. Helpers create conversations by blocking on a Results.Value, fetch the
 * per-Context database, and reduce results to ids for order-sensitive checks or to sorted user ids
 * for order-free ones. Across these list calls, -3 is the error code returned when nothing
 * matches, and 1 or 3 are server refusals.
 */
package conversations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.StandIns.await;

import app.order.ConversationDatabase;
import app.order.ConversationUpdateComparator;
import app.order.ConversationUpdateOrder;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationFilter;
import com.milatro.messaging.ConversationOptions;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import com.milatro.messaging.listeners.UserTypingEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import signaling.RequestType;
import stubs.server.SignalingServer;

import support.Device;
import support.Results;
import support.TwoUsers;

/** Conversations, participants and users between two connected users, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest extends TwoUsers {

    /**
     * Records every change the client reports. The list is copy-on-write because callbacks arrive
     * on client threads while has() iterates it on the test thread.
     */
    static final class Changes implements ChangeEventListener {
        final List<MilatroChange> log = new CopyOnWriteArrayList<>();

        @Override
        public void onChangeEvent(MilatroChange change) {
            log.add(change);
        }

        /** Whether a change of this type about the conversation with this id was reported. */
        boolean has(MilatroChange.Type type, String convId) {
            for (MilatroChange c : log) {
                // Changes whose object is not a Conversation, or that concern another id, are
                // ignored.
                if (c.getChangeType() == type && c.getObject() instanceof Conversation && convId.equals(((Conversation) c.getObject()).getId())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * JUnit builds a new test instance per test, so each test starts with empty logs.
     */
    Changes aliceChanges = new Changes();
    Changes bobChanges = new Changes();

    @Before
    public void setUp() {
        // alice and bob from TwoUsers must already exist here, since their clients get the
        // listeners before any conversation is created.
        alice.client.setChangeEventListener(aliceChanges);
        bob.client.setChangeEventListener(bobChanges);
    }

    static List<User> users(String... ids) {
        List<User> list = new ArrayList<>();
        for (String id : ids) {
            list.add(new User(id));
        }
        return list;
    }

    static ConversationOptions group(String name) {
        ConversationOptions o = new ConversationOptions();
        o.setName(name);
        o.setIsGroup(true);
        return o;
    }

    /**
     * The creator is not listed among the others. With no other users, as for the official-account
     * conversation, the creator is the only participant.
     */
    Conversation create(Device d, ConversationOptions options, String... others) {
        Results.Value<Conversation> v = new Results.Value<>();
        d.client.createConversation(users(others), options, v);
        return v.awaitValue();
    }

    /**
     * One database per Context, so each Device has its own local store.
     */
    ConversationDatabase db(Device d) {
        return ConversationDatabase.getInstance(d.client.getContext());
    }

    static List<String> ids(List<Conversation> list) {
        List<String> ids = new ArrayList<>();
        for (Conversation c : list) {
            ids.add(c.getId());
        }
        return ids;
    }

    static List<String> userIds(List<User> list) {
        List<String> ids = new ArrayList<>();
        for (User u : list) {
            ids.add(u.getUserId());
        }
        // Sorting with null uses natural String order, so participant lists compare equal whatever
        // order the server or database returns.
        ids.sort(null);
        return ids;
    }

    @Test
    public void createConversation() {
        Conversation direct = create(alice, null, "bob");
        assertNotNull(direct.getId());
        assertEquals(List.of("alice", "bob"), userIds(direct.getParticipants()));
        Conversation stored = db(alice).getConversation(direct.getId(), "alice");
        assertEquals(direct.getLocalId(), stored.getLocalId());
        assertEquals(List.of("alice", "bob"), userIds(stored.getParticipants()));
        assertTrue(aliceChanges.has(MilatroChange.Type.INSERT, direct.getId()));

        Conversation team = create(alice, group("team"), "bob");
        assertTrue(team.isGroup());
        assertEquals("team", team.getName());
        assertFalse(team.getId().equals(direct.getId()));
        // The creator of a group is stored locally as its admin.
        assertEquals(User.Role.ADMIN, db(alice).getParticipant(team.getId(), "alice").getRole());

        // The same 1:1 again, from either side, is the existing conversation (the r=2 answer).
        assertEquals(direct.getId(), create(alice, null, "bob").getId());
        Conversation fromBob = create(bob, null, "alice");
        assertEquals(direct.getId(), fromBob.getId());
        // Bob's side receives the existing conversation in the DEFAULT state and stores it with
        // both participants.
        assertEquals(Conversation.State.DEFAULT, fromBob.getState());
        assertEquals(List.of("alice", "bob"), userIds(db(bob).getConversation(direct.getId(), "bob").getParticipants()));
    }

    @Test
    public void localConversations() {
        Results.Status named = new Results.Status();
        // Bob's profile is set first so alice's stored participant carries his name and avatar.
        bob.client.updateUser("Bob", null, "http://img/bob.png", named);
        named.awaitOk();
        Conversation direct = create(alice, null, "bob");
        ConversationOptions oa = group("shop");
        oa.setOaId("oa1");
        Conversation official = create(alice, oa, "bob");

        Results.Value<List<Conversation>> all = new Results.Value<>();
        alice.client.getLocalConversations("alice", all);
        // Newest first, so the official-account conversation created second comes before the 1:1,
        // and index 1 is the direct conversation.
        assertEquals(List.of(official.getId(), direct.getId()), ids(all.awaitValue()));
        Conversation local = all.awaitValue().get(1);
        // Every column read back by index carries what the server answered.
        assertEquals(direct.getLocalId(), local.getLocalId());
        assertEquals(direct.getUpdateAt(), local.getUpdateAt());
        assertEquals(direct.getLastMsgId(), local.getLastMsgId());
        assertEquals(direct.getLastMsgType(), local.getLastMsgType());
        assertEquals("alice", local.getClientId());
        assertEquals(Conversation.ChannelType.NORMAL, local.channelType);
        assertEquals(Conversation.State.DEFAULT, local.getState());
        assertEquals(List.of("alice", "bob"), userIds(local.getParticipants()));
        // Picks bob's entry whichever order the participants were read in.
        User localBob = local.getParticipants().get(0).getUserId().equals("bob") ? local.getParticipants().get(0) : local.getParticipants().get(1);
        assertEquals("Bob", localBob.getName());
        assertEquals("http://img/bob.png", localBob.getAvatarUrl());

        Results.Value<List<Conversation>> byOa = new Results.Value<>();
        // The oaId overload narrows the local list to that official account.
        alice.client.getLocalConversations("alice", "oa1", byOa);
        assertEquals(List.of(official.getId()), ids(byOa.awaitValue()));
        assertEquals("oa1", byOa.awaitValue().get(0).getOaId());

        // Bob stores both through the server list; the official account's conversation is listed
        // without an oaId only for its creator.
        Results.Value<List<Conversation>> server = new Results.Value<>();
        bob.client.getLastConversations(10, server);
        // Listing from the server stores both conversations in bob's database, which the local
        // queries below then read.
        assertEquals(2, server.awaitValue().size());
        Results.Value<List<Conversation>> bobs = new Results.Value<>();
        bob.client.getLocalConversations("bob", bobs);
        assertEquals(List.of(direct.getId()), ids(bobs.awaitValue()));
        Results.Value<List<Conversation>> bobsOa = new Results.Value<>();
        bob.client.getLocalConversations("bob", "oa1", bobsOa);
        assertEquals(List.of(official.getId()), ids(bobsOa.awaitValue()));
    }

    @Test
    public void localConversationsByChannelType() {
        Conversation direct = create(alice, null, "bob");
        Conversation chat = create(alice, group("support"), "bob");
        ConversationDatabase db = db(alice);
        Conversation row = db.getConversation(chat.getId(), "alice");
        row.channelType = Conversation.ChannelType.LIVE_CHAT;
        row.type = Conversation.Type.SUPPORT;
        db.updateConversation(row);

        Results.Value<List<Conversation>> normal = new Results.Value<>();
        alice.client.getLocalConversationsByChannelType("alice", false, List.of(Conversation.ChannelType.NORMAL), normal);
        // Only the 1:1 keeps the NORMAL channel type, so it alone is listed.
        assertEquals(List.of(direct.getId()), ids(normal.awaitValue()));
        Results.Value<List<Conversation>> live = new Results.Value<>();
        // A list of several channel types matches a row of any of them.
        alice.client.getLocalConversationsByChannelType("alice", false, List.of(Conversation.ChannelType.LIVE_CHAT, Conversation.ChannelType.ZALO), live);
        assertEquals(List.of(chat.getId()), ids(live.awaitValue()));
        assertEquals(Conversation.ChannelType.LIVE_CHAT, live.awaitValue().get(0).channelType);
        assertEquals(Conversation.Type.SUPPORT, live.awaitValue().get(0).getType());
        Results.Value<List<Conversation>> ended = new Results.Value<>();
        alice.client.getLocalConversationsByChannelType("alice", true, List.of(Conversation.ChannelType.LIVE_CHAT), ended);
        // The flag true asks for ended conversations, and since none has ended, the call returns
        // -3.
        assertEquals(-3, ended.awaitError().getCode());
    }

    @Test
    public void newestFirstWithEqualUpdateTimes() {
        // 32 stored conversations, updated at two times, alternately by id.
        List<Conversation> stored = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            Conversation c = new Conversation();
            c.id = String.format("c%02d", i);
            c.userId = "alice";
            c.updatedAt = 1000 + i % 2;
            // Inserted straight into the database, with no server involved.
            db(alice).insertConversation(c);
            stored.add(c);
        }
        Results.Value<List<Conversation>> local = new Results.Value<>();
        alice.client.getLocalConversations("alice", local);
        // The same ordering is demanded from the database query and from both comparators.
        assertNewestFirst(local.awaitValue());
        List<Conversation> sorted = new ArrayList<>(stored);
        sorted.sort(new ConversationUpdateComparator());
        assertNewestFirst(sorted);
        sorted = new ArrayList<>(stored);
        sorted.sort(new ConversationUpdateOrder());
        assertNewestFirst(sorted);
    }

    /**
     * Only the times are checked. Among equal times any order passes, but all 16 rows at 1001 must
     * precede the 16 at 1000.
     */
    static void assertNewestFirst(List<Conversation> list) {
        assertEquals(32, list.size());
        for (int i = 0; i < 32; i++) {
            assertEquals(i < 16 ? 1001 : 1000, list.get(i).getUpdateAt());
        }
    }

    /**
     * The lambda starts the call on the supplied Value, and this blocks until a list arrives.
     * listError does the same for an error code.
     */
    List<Conversation> list(java.util.function.Consumer<Results.Value<List<Conversation>>> call) {
        Results.Value<List<Conversation>> v = new Results.Value<>();
        call.accept(v);
        return v.awaitValue();
    }

    int listError(java.util.function.Consumer<Results.Value<List<Conversation>>> call) {
        Results.Value<List<Conversation>> v = new Results.Value<>();
        call.accept(v);
        return v.awaitError().getCode();
    }

    @Test
    public void serverLists() throws Exception {
        Conversation c1 = create(alice, group("one"), "bob");
        // The short sleeps make the three update times distinct, so before and after bounds and
        // newest-first order are deterministic.
        Thread.sleep(5);
        Conversation c2 = create(alice, group("two"), "bob");
        Thread.sleep(5);
        ConversationOptions oa = group("three");
        oa.setOaId("oa1");
        Conversation c3 = create(alice, oa, "bob");

        assertEquals(List.of(c3.getId(), c2.getId()), ids(list(v -> alice.client.getLastConversations(2, v))));
        // Before c3's time excludes c3 itself and lists the rest newest first.
        assertEquals(List.of(c2.getId(), c1.getId()), ids(list(v -> alice.client.getConversationsBefore(c3.getUpdateAt(), 5, v))));
        // After a time: the ones right after it, not the newest.
        assertEquals(List.of(c2.getId()), ids(list(v -> alice.client.getConversationsAfter(c1.getUpdateAt(), 1, v))));
        assertEquals(List.of(c3.getId()), ids(list(v -> alice.client.getLastConversations(5, "oa1", v))));

        // Each conversation opens with a message Bob has not seen; Alice has nothing unread.
        assertEquals(3, list(v -> bob.client.getLastUnreadConversations(5, v)).size());
        // Before c2's time only c1 is left among bob's unread conversations.
        assertEquals(List.of(c1.getId()), ids(list(v -> bob.client.getUnreadConversationsBefore(c2.getUpdateAt(), 5, v))));
        assertEquals(-3, listError(v -> alice.client.getLastUnreadConversations(5, v)));

        ConversationFilter filter = new ConversationFilter();
        filter.setChannelTypes(List.of(Conversation.ChannelType.NORMAL));
        filter.setFilterChatStatus(ConversationFilter.ConversationFilterChatSupportStatus.ACTIVE);
        // All three are NORMAL and none has ended, so the ACTIVE filter keeps them all.
        assertEquals(List.of(c3.getId(), c2.getId(), c1.getId()), ids(list(v -> alice.client.getLastConversations(5, filter, v))));
        filter.setOaId("oa1");
        // Long.MAX_VALUE as the upper bound lets every conversation pass the time check, leaving
        // only the oaId filter to select.
        assertEquals(List.of(c3.getId()), ids(list(v -> alice.client.getConversationsBefore(Long.MAX_VALUE, 5, filter, v))));
        filter.setFilterChatStatus(ConversationFilter.ConversationFilterChatSupportStatus.ENDED);
        assertEquals(-3, listError(v -> alice.client.getLastConversations(5, filter, v)));
        ConversationFilter live = new ConversationFilter();
        live.setChannelTypes(List.of(Conversation.ChannelType.LIVE_CHAT));
        assertEquals(-3, listError(v -> alice.client.getConversationsAfter(0, 5, live, v)));
    }

    @Test
    public void oneConversation() {
        Conversation direct = create(alice, null, "bob");
        create(alice, group("team"), "bob");

        // Alice has it stored: the local row answers.
        Results.Value<Conversation> local = new Results.Value<>();
        alice.client.getConversation(direct.getId(), local);
        // Matching dbId proves the returned object came from alice's database.
        assertEquals(db(alice).getConversation(direct.getId(), "alice").dbId, local.awaitValue().dbId);
        // Bob has not: the server answers.
        Results.Value<Conversation> fetched = new Results.Value<>();
        bob.client.getConversation(direct.getId(), fetched);
        assertEquals(direct.getId(), fetched.awaitValue().getId());
        assertEquals(List.of("alice", "bob"), userIds(fetched.awaitValue().getParticipants()));
        Results.Value<Conversation> fromServer = new Results.Value<>();
        alice.client.getConversationFromServer(direct.getId(), fromServer);
        assertEquals(direct.getLastMsgId(), fromServer.awaitValue().getLastMsgId());
        Results.Value<Conversation> unknown = new Results.Value<>();
        alice.client.getConversationFromServer("conv-404", unknown);
        // An id the server does not know is answered with code 1.
        assertEquals(1, unknown.awaitError().getCode());

        Results.Value<Conversation> byUser = new Results.Value<>();
        // Resolves the 1:1 with a user, so the team group bob shares with alice is not returned.
        bob.client.getConversationByUserId("alice", byUser);
        assertEquals(direct.getId(), byUser.awaitValue().getId());
        assertFalse(byUser.awaitValue().isGroup());
        Results.Value<Conversation> nobody = new Results.Value<>();
        bob.client.getConversationByUserId("carol", nobody);
        assertEquals(-3, nobody.awaitError().getCode());
        // With only a group shared, there is no 1:1 conversation either.
        create(alice, group("pair"), "carol");
        Results.Value<Conversation> onlyGroup = new Results.Value<>();
        alice.client.getConversationByUserId("carol", onlyGroup);
        assertEquals(-3, onlyGroup.awaitError().getCode());

        Results.Value<Integer> bobUnread = new Results.Value<>();
        bob.client.getTotalUnread(bobUnread);
        // Bob has one unread opening message in each of the two conversations, and alice, their
        // sender, has none.
        assertEquals(Integer.valueOf(2), bobUnread.awaitValue());
        Results.Value<Integer> aliceUnread = new Results.Value<>();
        alice.client.getTotalUnread(aliceUnread);
        assertEquals(Integer.valueOf(0), aliceUnread.awaitValue());
    }

    @Test
    public void usersAndClearDb() {
        Results.Status updated = new Results.Status();
        alice.client.updateUser("Alice A", "alice@example.org", "http://img/a.png", updated);
        updated.awaitOk();
        assertEquals("Alice A", alice.client.getUser("alice").getName());
        assertEquals("http://img/a.png", alice.client.getUser("alice").getAvatarUrl());
        // The stand-in holds the new profile: Bob's client fetches it.
        assertNull(bob.client.getUser("alice"));
        bob.client.getUsersInfo(List.of("alice"));
        await(() -> bob.client.getUser("alice") != null, 5000);
        assertEquals("Alice A", bob.client.getUser("alice").getName());

        create(alice, null, "bob");
        // clearDb empties both the local conversations and the user cache.
        alice.client.clearDb();
        Results.Value<List<Conversation>> none = new Results.Value<>();
        alice.client.getLocalConversations("alice", none);
        assertEquals(-3, none.awaitError().getCode());
        assertNull(alice.client.getUser("alice"));
    }

    @Test
    public void blocksAndOfficialAccounts() {
        Results.Status block = new Results.Status();
        alice.client.blockUser("bob", block);
        block.awaitOk();
        Results.Value<Conversation> refused = new Results.Value<>();
        bob.client.createConversation(users("alice"), refused);
        assertEquals(3, refused.awaitError().getCode());
        Results.Status self = new Results.Status();
        alice.client.blockUser("alice", self);
        assertEquals(1, self.awaitError().getCode());

        Results.Status prevent = new Results.Status();
        bob.client.preventAddingToGroup("alice", prevent);
        prevent.awaitOk();
        Results.Value<Conversation> group = new Results.Value<>();
        // group("team") still calls the helper method, because Java keeps method names apart from
        // the local variable named group.
        alice.client.createConversation(users("bob"), group("team"), group);
        assertEquals(3, group.awaitError().getCode());

        Device carol = h.connect("carol");
        ConversationOptions options = group("shop");
        options.setOaId("oa1");
        // An official-account conversation created with no other users, which carol then joins on
        // her own.
        Conversation official = create(alice, options);
        Results.Status joined = new Results.Status();
        carol.client.joinOaConversation(official.getId(), joined);
        joined.awaitOk();
        Results.Value<Conversation> fetched = new Results.Value<>();
        carol.client.getConversationFromServer(official.getId(), fetched);
        assertTrue(userIds(fetched.awaitValue().getParticipants()).contains("carol"));
        Conversation plain = create(alice, group("plain"), "carol");
        Results.Status notOa = new Results.Status();
        carol.client.joinOaConversation(plain.getId(), notOa);
        // Joining a conversation that has no oaId is refused with 1.
        assertEquals(1, notOa.awaitError().getCode());
    }

    @Test
    public void deleteConversation() {
        Conversation direct = create(alice, null, "bob");
        Results.Status deleted = new Results.Status();
        direct.delete(alice.client, deleted);
        deleted.awaitOk();
        assertNull(db(alice).getConversation(direct.getId(), "alice"));
        assertTrue(aliceChanges.has(MilatroChange.Type.DELETE, direct.getId()));
        // Gone from Alice's server list unless deleted ones are asked for; Bob still has it.
        assertEquals(-3, listError(v -> alice.client.getLastConversations(5, v)));
        // The true flag asks for deleted conversations too, so the deleted one is listed again.
        assertEquals(List.of(direct.getId()), ids(list(v -> alice.client.getLastConversations(5, true, v))));
        assertEquals(1, list(v -> bob.client.getLastConversations(5, v)).size());
        Results.Status again = new Results.Status();
        // A Conversation with no id cannot be deleted, and the server answers with 1.
        new Conversation().delete(alice.client, again);
        assertEquals(1, again.awaitError().getCode());
    }

    @Test
    public void addAndRemoveParticipants() {
        Device carol = h.connect("carol");
        Changes carolChanges = new Changes();
        carol.client.setChangeEventListener(carolChanges);
        Conversation team = create(alice, group("team"), "bob");
        // Listing stores the group in bob's database, so the later removal push has a row to
        // delete.
        list(v -> bob.client.getLastConversations(5, v));

        Results.Value<List<User>> added = new Results.Value<>();
        team.addParticipants(alice.client, users("carol"), added);
        assertEquals(List.of("carol"), userIds(added.awaitValue()));
        assertEquals(List.of("alice", "bob", "carol"), userIds(db(alice).getConversation(team.getId(), "alice").getParticipants()));
        await(() -> aliceChanges.has(MilatroChange.Type.UPDATE, team.getId()), 5000);
        // Carol stores the group the same way, so her UPDATE event and participant list can be
        // checked after bob's removal.
        list(v -> carol.client.getLastConversations(5, v));

        // Bob is removed by the admin: his client gets the push and drops the conversation.
        Results.Value<List<User>> removed = new Results.Value<>();
        team.removeParticipants(alice.client, users("bob"), removed);
        assertEquals(List.of("bob"), userIds(removed.awaitValue()));
        assertEquals(List.of("alice", "carol"), userIds(db(alice).getConversation(team.getId(), "alice").getParticipants()));
        await(() -> bobChanges.has(MilatroChange.Type.DELETE, team.getId()), 5000);
        assertNull(db(bob).getConversation(team.getId(), "bob"));
        await(() -> carolChanges.has(MilatroChange.Type.UPDATE, team.getId()), 5000);
        assertEquals(List.of("alice", "carol"), userIds(db(carol).getConversation(team.getId(), "carol").getParticipants()));

        // A member may not remove others, but may leave: the conversation turns LEFT.
        Conversation carols = db(carol).getConversation(team.getId(), "carol");
        Results.Value<List<User>> notAllowed = new Results.Value<>();
        carols.removeParticipants(carol.client, users("alice"), notAllowed);
        assertEquals(1, notAllowed.awaitError().getCode());
        Results.Value<List<User>> left = new Results.Value<>();
        // Removing oneself is allowed and counts as leaving, so her row stays with the state LEFT
        // instead of being deleted.
        carols.removeParticipants(carol.client, users("carol"), left);
        left.awaitValue();
        assertEquals(Conversation.State.LEFT, db(carol).getConversation(team.getId(), "carol").getState());
    }

    @Test
    public void renameAndSetRole() {
        Device carol = h.connect("carol");
        Conversation team = create(alice, group("team"), "bob", "carol");
        Results.Status renamed = new Results.Status();
        team.updateConversation(alice.client, "new name", renamed);
        renamed.awaitOk();
        await(() -> aliceChanges.has(MilatroChange.Type.UPDATE, team.getId()), 5000);
        assertEquals("new name", db(alice).getConversation(team.getId(), "alice").getName());
        Results.Value<Conversation> seen = new Results.Value<>();
        bob.client.getConversationFromServer(team.getId(), seen);
        assertEquals("new name", seen.awaitValue().getName());

        // Clearing the log makes the next wait depend on the role change's own UPDATE, not the
        // rename's.
        aliceChanges.log.clear();
        Results.Status role = new Results.Status();
        team.setRole(alice.client, "bob", User.Role.ADMIN, role);
        role.awaitOk();
        await(() -> aliceChanges.has(MilatroChange.Type.UPDATE, team.getId()), 5000);
        assertEquals(User.Role.ADMIN, db(alice).getParticipant(team.getId(), "bob").getRole());
        // Bob is an admin now on the server too; Carol, a member, is refused.
        Results.Value<Conversation> bobs = new Results.Value<>();
        // Bob has no local row, so this fetches the conversation from the server, which returns it
        // with bob as admin.
        bob.client.getConversation(team.getId(), bobs);
        Results.Status byCarol = new Results.Status();
        // Carol calls through her own client on bob's copy of the conversation, and as a member
        // she is refused with 1.
        bobs.awaitValue().setRole(carol.client, "alice", User.Role.MEMBER, byCarol);
        assertEquals(1, byCarol.awaitError().getCode());
        Results.Status byBob = new Results.Status();
        bobs.awaitValue().setRole(bob.client, "carol", User.Role.ADMIN, byBob);
        byBob.awaitOk();
    }

    @Test
    public void typing() {
        // Copy-on-write because typing callbacks run on client threads while the test reads the
        // list.
        List<String> events = new CopyOnWriteArrayList<>();
        bob.client.setUserTypingEventListener(new UserTypingEventListener() {
            @Override
            public void onTyping(Conversation conversation, User user) {
                events.add("typing " + conversation.getId() + " " + user.getUserId());
            }

            @Override
            public void onEndTyping(Conversation conversation, User user) {
                events.add("end " + conversation.getId() + " " + user.getUserId());
            }
        });
        Conversation direct = create(alice, null, "bob");
        Results.Status begin = new Results.Status();
        direct.beginTyping(alice.client, begin);
        begin.awaitOk();
        // Waiting for each event before the next call keeps the begin and end notices in a known
        // order.
        await(() -> events.size() == 1, 5000);
        Results.Status end = new Results.Status();
        direct.endTyping(alice.client, end);
        end.awaitOk();
        await(() -> events.size() == 2, 5000);
        assertEquals(List.of("typing " + direct.getId() + " alice", "end " + direct.getId() + " alice"), events);
        Results.Status outsider = new Results.Status();
        // Carol is not a participant, so her typing notice is refused with 1.
        direct.beginTyping(h.connect("carol").client, outsider);
        assertEquals(1, outsider.awaitError().getCode());
    }

    @Test
    public void endedByUnknownUserWaitsForProfile() throws Exception {
        List<String> ended = new CopyOnWriteArrayList<>();
        bob.client.setLiveChatEventListener(new LiveChatEventListener() {
            // Only the ended callback matters here, so the other callbacks do nothing.
            public void onReceiveChatRequest(ChatRequest request) {}
            public void onReceiveTransferChatRequest(ChatRequest request) {}
            public void onHandleOnAnotherDevice(ChatRequest request, ChatRequest.State state) {}
            public void onTimeoutInQueue(Conversation conversation) {}

            public void onConversationEnded(Conversation conversation, User endedBy) {
                ended.add(conversation.getId() + " " + endedBy.getName());
            }
        });
        Results.Status named = new Results.Status();
        h.connect("carol").client.updateUser("Carol", null, null, named);
        named.awaitOk();
        Conversation team = create(alice, group("team"), "bob");
        // Bob lists the group so his database holds the row that the ended notice marks.
        list(v -> bob.client.getLastConversations(5, v));
        // Carol's name is on the server, but bob's client has no cached entry for her yet.
        assertNull(bob.client.getUser("carol"));
        // The notice waits for Carol's profile (GET_USER_INFO), then reaches the listener.
        h.server.pushToUser("bob", RequestType.CHAT_CONVERSATION_ENDED_NOTIFICATION, SignalingServer.json("convId", team.getId(), "endedby", "carol"));
        await(() -> !ended.isEmpty(), 5000);
        assertEquals(List.of(team.getId() + " Carol"), ended);
        // The local row is marked ended as well as the listener being told.
        assertTrue(db(bob).getConversation(team.getId(), "bob").isEnded());
    }

    @Test
    public void conversationFirstSeenThroughMessage() {
        Conversation direct = create(alice, null, "bob");
        Results.Status sent = new Results.Status();
        direct.sendMessage(alice.client, new Message(Message.Type.TEXT, "hi"), sent);
        sent.awaitOk();
        // Bob's client had not stored the conversation: the message makes it an INSERT.
        await(() -> bobChanges.has(MilatroChange.Type.INSERT, direct.getId()), 5000);
        assertEquals(List.of("alice", "bob"), userIds(db(bob).getConversation(direct.getId(), "bob").getParticipants()));
    }
}
