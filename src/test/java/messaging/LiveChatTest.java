package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static support.StandIns.await;

import com.android.volley.NetworkDispatcher;
import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MessageArea;
import support.Device;
import support.Results;
import support.StandIns;

/** Live chat: a customer with a live-chat token, agents of a queue, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {

    /** Every live-chat event, as "event:convId[:detail]", and the requests received. */
    static final class Events implements LiveChatEventListener {
        /**
         * Entries are appended in arrival order. The concurrent list lets await poll it from the
         * test thread while callbacks may append from other threads.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        /**
         * Holds both new and transfer requests in arrival order. accept takes the last one, while
         * the tests index the first.
         */
        final List<ChatRequest> requests = new CopyOnWriteArrayList<>();

        public void onReceiveChatRequest(ChatRequest r) {
            requests.add(r);
            // For example "request:<convId>:Carol". Carol is the name openChat passes, so accept
            // and the tests match on it.
            log.add("request:" + r.getConversationId() + ":" + r.getCustomerName());
        }

        public void onReceiveTransferChatRequest(ChatRequest r) {
            requests.add(r);
            // Logs the request type rather than the customer name, which transferToAnotherAgent
            // expects to read as TRANSFER.
            log.add("transfer:" + r.getConversationId() + ":" + r.getRequestType());
        }

        /**
         * The request is only logged, with its state such as ACCEPTED, and never added to
         * requests, so accept cannot pick it up.
         */
        public void onHandleOnAnotherDevice(ChatRequest r, ChatRequest.State state) {
            log.add("elsewhere:" + r.getConversationId() + ":" + state);
        }

        public void onTimeoutInQueue(Conversation c) {
            log.add("queueTimeout:" + c.getId());
        }

        public void onConversationEnded(Conversation c, User endedBy) {
            // A null endedBy is written as "ended:<id>:null" instead of failing.
            log.add("ended:" + c.getId() + ":" + (endedBy == null ? null : endedBy.getUserId()));
        }
    }

    StandIns h;
    Device agent1;
    Device agent2;
    Device customer;
    /**
     * JUnit creates a new test instance per test, so every test starts with empty recorders.
     */
    Events agent1Events = new Events();
    Events agent2Events = new Events();
    Events customerEvents = new Events();

    @Before
    public void setUp() throws Exception {
        h = new StandIns();
        // project_id 7, auto_create_ticket 1 and the queue name are what chatProfileAndTicket
        // reads back.
        JSONObject profile = new JSONObject().put("id", "p1").put("portal", "shop").put("project_id", 7).put("language", "en")
                .put("background", "#fff").put("auto_create_ticket", 1).put("popup_answer_url", "").put("business_hour_id", "bh")
                .put("hour", "8-17").put("logo_url", "logo.png").put("agent_max_serve", 3);
        // The queue lists agent1 before agent2. The routing test expects the first request at
        // agent1 and, after agent1 rejects, at agent2.
        JSONArray queues = new JSONArray().put(new JSONObject().put("id", "q1").put("name", "Sales")
                .put("agents", new JSONArray().put("agent1").put("agent2")));
        MessageArea.liveChat(h.server, "key1", profile, queues);
        agent1 = h.connect("agent1");
        agent2 = h.connect("agent2");
        agent1.client.setLiveChatEventListener(agent1Events);
        agent2.client.setLiveChatEventListener(agent2Events);
        // The customer is only created here; openChat connects it with a live-chat token.
        customer = h.device("customer", "customer");
        customer.client.setLiveChatEventListener(customerEvents);
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** The customer signs in with a live-chat token and opens a chat in queue q1. */
    Conversation openChat() {
        Results.Value<String> token = new Results.Value<>();
        // The token must come first, because connect takes it as its argument.
        customer.client.getLiveChatToken("key1", "Carol", "carol@example.org", token);
        customer.client.connect(token.awaitValue());
        // Waits up to 10 s for the connection before creating the chat.
        await(customer.client::isConnected, 10000);
        Results.Value<Conversation> chat = new Results.Value<>();
        customer.client.createLiveChat("q1", chat);
        assertNotNull(chat.awaitValue());
        // Checks that the created conversation is marked as a live chat, not an ordinary one.
        assertEquals(Conversation.ChannelType.LIVE_CHAT, chat.value.channelType);
        return chat.value;
    }

    Conversation accept(Device agent, Events events, String convId) {
        // Waiting for the log entry first guarantees that requests is not empty when its last
        // element is taken.
        await(() -> events.log.contains("request:" + convId + ":Carol"), 5000);
        Results.Value<Conversation> accepted = new Results.Value<>();
        // Takes the newest request, so earlier entries in the list do not get accepted by mistake.
        events.requests.get(events.requests.size() - 1).accept(agent.client, accepted);
        assertEquals(convId, accepted.awaitValue().getId());
        // The agent's conversation list then holds it.
        Results.Value<List<Conversation>> list = new Results.Value<>();
        // Awaiting the list call makes the helper return only after the agent has fetched its
        // conversations.
        agent.client.getLastConversations(10, list);
        list.awaitValue();
        return accepted.value;
    }

    @Test
    public void chatProfileAndTicket() {
        // Baseline count of live Volley dispatcher threads, which the later await compares
        // against.
        long before = dispatchers();
        Results.Value<ChatProfile> profile = new Results.Value<>();
        customer.client.getChatProfile("key1", profile);
        assertEquals(7, profile.awaitValue().getProjectId());
        assertTrue(profile.value.isAutoCreateTicket());
        assertEquals("Sales", profile.value.getQueues().get(0).getName());

        Results.Value<ChatProfile> unknown = new Results.Value<>();
        customer.client.getChatProfile("nokey", unknown);
        // An unknown key is reported through the error callback with code 1.
        assertEquals(1, unknown.awaitError().getCode());

        Results.Status ticket = new Results.Status();
        customer.client.createLiveChatTicket("key1", "Carol", "carol@example.org", "call me", ticket);
        ticket.awaitOk();
        assertEquals("call me", MessageArea.liveChat(h.server).tickets.get(0).get("note"));
        // Each call's request queue stops once its request finished.
        await(() -> dispatchers() <= before, 5000);

        // With the server out of reach the token request fails.
        customer.client.setMilatroXBaseUrl("http://127.0.0.1:1");
        Results.Value<String> token = new Results.Value<>();
        customer.client.getLiveChatToken("key1", "Carol", "carol@example.org", token);
        // An unreachable base URL surfaces as error code -1 instead of a value.
        assertEquals(-1, token.awaitError().getCode());
    }

    static long dispatchers() {
        // Counts live threads that are Volley NetworkDispatcher instances;
        // Thread.getAllStackTraces covers every live thread in the JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void routedRejectedAcceptedEndedContinuedAndTranscript() {
        String convId = openChat().getId();
        // agent1 is first in q1, so the request is expected there first.
        await(() -> agent1Events.log.contains("request:" + convId + ":Carol"), 5000);
        Results.Value<List<ChatRequest>> pending = new Results.Value<>();
        agent1.client.getChatRequests(pending);
        // The pending list fetched from the client contains the same conversation as the pushed
        // event.
        assertEquals(convId, pending.awaitValue().get(0).getConversationId());
        assertEquals(ChatRequest.ChannelType.LIVE_CHAT, pending.value.get(0).channelType);

        // Agent 1 rejects: the chat goes to agent 2, who takes it.
        Results.Status rejected = new Results.Status();
        // Rejecting returns success to agent1, and the chat is then routed on to agent2.
        agent1Events.requests.get(0).reject(agent1.client, rejected);
        rejected.awaitOk();
        Conversation chat = accept(agent2, agent2Events, convId);
        Results.Status greeted = new Results.Status();
        chat.sendMessage(agent2.client, new Message(Message.Type.TEXT, "How can I help?"), greeted);
        // Waits both for the send to succeed and for the customer's client to know agent2 as a
        // user.
        await(() -> greeted.ok && customer.client.getUser("agent2") != null, 5000);

        Results.Status ended = new Results.Status();
        chat.endChat(agent2.client, ended);
        // Both the agent and the customer must log the end, with agent2 as the one who ended it.
        await(() -> agent2Events.log.contains("ended:" + convId + ":agent2")
                && customerEvents.log.contains("ended:" + convId + ":agent2"), 5000);

        Results.Status again = new Results.Status();
        // Continuing is called on a chat that has already ended and must succeed.
        chat.continueChatting(agent2.client, again);
        again.awaitOk();
        Results.Status transcript = new Results.Status();
        chat.sendChatTranscript(customer.client, "carol@example.org", transcript);
        transcript.awaitOk();
        assertEquals(convId, MessageArea.liveChat(h.server).transcripts.get(0).optString("convId"));
    }

    @Test
    public void transferToAnotherAgent() {
        String convId = openChat().getId();
        Conversation chat = accept(agent1, agent1Events, convId);
        List<MilatroChange> changes = new CopyOnWriteArrayList<>();
        // The listener is attached only after accept, so changes from accepting are not recorded
        // and the awaited DELETE comes from the transfer.
        agent1.client.setChangeEventListener(changes::add);

        Results.Status transferred = new Results.Status();
        chat.transferChat(agent1.client, "agent2", transferred);
        // Waits for the transfer to succeed and for agent2 to receive a transfer-type request for
        // the same chat.
        await(() -> transferred.ok && agent2Events.log.contains("transfer:" + convId + ":TRANSFER"), 5000);
        assertEquals("agent1", agent2Events.requests.get(0).fromUser.getUserId());
        // The transferring agent's copy is gone.
        await(() -> changes.stream().anyMatch(c -> c.getChangeType() == MilatroChange.Type.DELETE), 5000);

        Results.Status answered = new Results.Status();
        // true answers the transfer in the affirmative.
        agent2Events.requests.get(0).answerTransfer(agent2.client, true, answered);
        answered.awaitOk();
        Results.Status ended = new Results.Status();
        // The Conversation object came from agent1's accept, but the chat is ended through
        // agent2's client.
        chat.endChat(agent2.client, ended);
        ended.awaitOk();
    }

    /** A device signing in later gets the pending request (on connect), and hears when another device took it. */
    @Test
    public void pendingRequestReachesTheAgentsOtherDevice() {
        String convId = openChat().getId();
        // A second device for the same user agent1, created after the chat was opened.
        Device tablet = h.device("agent1", "agent1-tablet");
        Events tabletEvents = new Events();
        tablet.client.setLiveChatEventListener(tabletEvents);
        // The tablet connects after the chat is opened, so its request arrives when it connects
        // rather than as a live push.
        h.connect(tablet);
        await(() -> tabletEvents.log.contains("request:" + convId + ":Carol"), 5000);
        // The phone accepts, and the tablet is then told that the request was accepted elsewhere.
        accept(agent1, agent1Events, convId);
        await(() -> tabletEvents.log.contains("elsewhere:" + convId + ":ACCEPTED"), 5000);
    }

    @Test
    public void unansweredRequestTimesOut() {
        MessageArea.liveChat(h.server).routeTimeoutMs = 300;
        String convId = openChat().getId();
        // The agent's request and then the customer's chat time out.
        await(() -> agent1Events.log.contains("queueTimeout:" + convId)
                && customerEvents.log.contains("queueTimeout:" + convId), 5000);
        // After the timeout, the agent client's pending-request map is empty.
        assertTrue(agent1.client.chatRequestsById.isEmpty());
    }

    @Test
    public void answeringAnotherAgentsRequestFails() {
        String convId = openChat().getId();
        await(() -> agent1Events.log.contains("request:" + convId + ":Carol"), 5000);
        Results.Value<Conversation> stolen = new Results.Value<>();
        // agent2's client answers a request that was delivered to agent1, and the result is error
        // code 1.
        agent1Events.requests.get(0).accept(agent2.client, stolen);
        assertEquals(1, stolen.awaitError().getCode());
    }
}
