/*
 * Tests custom messages, attribute changes and topic messages between alice and bob, who are
 * supplied by TwoUsers together with the harness h. Each test sends through one client and checks
 * the delivery recorded on the other Device or the state the SignalingServer kept. Where a failure
 * is needed, a server handler is replaced for the rest of that test so the requested result code
 * comes back. The json helper builds a JSONObject from alternating keys and values.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.server.SignalingServer.json;
import static support.StandIns.await;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import signaling.RequestType;
import support.Results;
import support.TwoUsers;

/** Custom messages, attributes and topic messages through the stand-in signaling server. */
@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest extends TwoUsers {

    @Test
    public void customMessageReachesTheOtherUser() {
        Results.Status s = new Results.Status();
        alice.client.sendCustomMessage("bob", json("text", "hi", "n", 3), s);
        // The ack to alice and the delivery to bob can arrive in either order, so both are awaited
        // together.
        await(() -> s.ok && !bob.customMessages.isEmpty(), 10000);
        assertEquals("alice", bob.customMessages.get(0).fromUser());
        assertEquals("hi", bob.customMessages.get(0).message().optString("text"));
        assertEquals(3, bob.customMessages.get(0).message().optInt("n"));
        assertTrue(alice.customMessages.isEmpty());
    }

    @Test
    public void customMessageToAnOfflineUserFails() {
        Results.Status s = new Results.Status();
        alice.client.sendCustomMessage("carol", new JSONObject(), s);
        assertEquals(1, s.awaitError().getCode());
        assertEquals("Failed to send a custom message.", s.error.getMessage());
    }

    @Test
    public void changeAttributeIsStoredByTheServer() {
        Results.Status s = new Results.Status();
        alice.client.changeAttribute("status", "busy", s);
        s.awaitOk();
        assertEquals("busy", h.server.attributes.get("alice").get("status"));

        // Replaces the server's handling of CHANGE_ATTRIBUTE for the rest of this test, answering
        // the request with result 3 and no data.
        h.server.on(RequestType.CHANGE_ATTRIBUTE, (c, b) -> c.reply(RequestType.CHANGE_ATTRIBUTE, b, 3, null));
        Results.Status failed = new Results.Status();
        alice.client.changeAttribute("status", "away", failed);
        assertEquals(3, failed.awaitError().getCode());
    }

    @Test
    public void topicMessageReachesOnTopicMessage() throws Exception {
        assertEquals(1, h.server.publishTopic("bob", "alice", json("topic", "news", "body", "x")));
        await(() -> !bob.topicMessages.isEmpty(), 10000);
        assertEquals("alice", bob.topicMessages.get(0).fromUser());
        JSONObject message = bob.topicMessages.get(0).message().getJSONObject("message");
        assertEquals("news", message.getString("topic"));
        assertEquals("x", message.getString("body"));
    }
}
