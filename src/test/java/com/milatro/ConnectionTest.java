/*
 * Tests MilatroClient's connection lifecycle against a SignalingServer held by a StandIns harness:
 * device id creation, token login, automatic reconnection, explicit disconnect and ping handling.
 * Each Device records its connect, disconnect and error callbacks in lists. In the connects list,
 * FALSE marks a fresh connect and TRUE a reconnect. In the disconnects list, TRUE marks a dropped
 * link that will be retried and FALSE an explicit disconnect. The client works asynchronously, so
 * tests poll with await and a millisecond limit rather than asserting right after a call. setUp
 * builds a new harness for every test, and tearDown restores the static CallState.timeoutMs and
 * closes the harness, because one test changes that shared value.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static support.StandIns.await;

import app.media.CallState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.SignalingServer;
import support.Device;
import support.Results;
import support.StandIns;

/** The connection jobs (device id, connect, reconnect, disconnect, keep-alive) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Replaced in every setUp, so server state such as sessions and connections never carries from
     * one test to the next.
     */
    private StandIns h;

    @Before
    public void setUp() throws Exception {
        h = new StandIns();
    }

    @After
    public void tearDown() {
        // CallState.timeoutMs is static and shared by every client. The idle test sets it negative
        // and resets it itself, but a failed assertion there would skip that reset, so it is
        // restored here before the next test runs.
        CallState.timeoutMs = 45000;
        h.close();
    }

    /**
     * Returns the first server-side connection of the user, so it expects the user to be connected
     * once. After a disconnect, callers wait for the old connection to vanish before using it.
     */
    private SignalingServer.Conn conn(String user) {
        return h.server.connsOf(user).get(0);
    }

    /**
     * The id is generated on first use, persisted, and reused, so a second client built on the
     * same Context must report the same value.
     */
    @Test
    public void deviceIdIsMadeOnceAndSentOnConnect() {
        Device a = h.device("alice", "phone");
        String id = a.client.deviceId;
        assertTrue(id.startsWith("android-"));
        // Mode 0 is Context.MODE_PRIVATE, and the id is stored under the key device_id in that
        // preferences file.
        assertEquals(id, a.client.getContext().getSharedPreferences("com.milatro.android.sdk", 0).getString("device_id", null));
        // A fresh client on the same Context reads the stored id instead of generating another,
        // which is what makes the id stable across client instances.
        assertEquals(id, new MilatroClient(a.client.getContext()).deviceId);

        h.connect(a);
        assertEquals(id, conn("alice").deviceId);
    }

    @Test
    public void connectAuthenticatesTheTokensUser() {
        Device a = h.connect("alice");
        // FALSE here means a first connect, in contrast to the TRUE a reconnect reports.
        assertEquals(Boolean.FALSE, a.connects.get(0));
        assertTrue(a.client.isConnected());
        assertEquals("alice", a.client.getUserId());
        assertEquals(1, a.client.getProjectId());
    }

    @Test
    public void refusedTokenReachesOnConnectionError() {
        Device a = h.device("alice", "phone");
        a.client.connect("not-a-token");
        // Polls until the error callback has run, giving up after 10000 ms.
        await(() -> !a.errors.isEmpty(), 10000);
        assertEquals(1, a.errors.get(0).getCode());
        assertEquals("Invalid access token", a.errors.get(0).getMessage());
        assertFalse(a.client.isConnected());
        assertTrue(a.connects.isEmpty());
    }

    @Test
    public void droppedConnectionReconnectsWithTheSameSession() {
        Device a = h.connect("alice");
        String session = conn("alice").sessionId;
        h.server.dropUser("alice");
        await(() -> a.connects.size() == 2, 15000);
        // TRUE on the disconnect tells listeners the loss was not requested and a retry follows.
        assertEquals(Boolean.TRUE, a.disconnects.get(0));
        assertEquals(Boolean.TRUE, a.connects.get(1));
        assertTrue(a.client.isConnected());
        // The session id seen on the new server connection equals the old one, proving the session
        // was resumed.
        assertEquals(session, conn("alice").sessionId);
    }

    @Test
    public void requestsMadeWhileReconnectingAreSentOnceConnected() {
        Device a = h.connect("alice");
        Device b = h.connect("bob");
        h.server.dropUser("alice");
        // Waiting until the client notices the drop ensures the message is sent during the gap,
        // not before it.
        await(() -> !a.client.isConnected(), 10000);
        Results.Status s = new Results.Status();
        a.client.sendCustomMessage("bob", SignalingServer.json("text", "parked"), s);
        // The ack, the reconnect and bob's delivery can arrive in any order, so all three are
        // awaited together.
        await(() -> s.ok && a.connects.size() == 2 && !b.customMessages.isEmpty(), 15000);
        assertEquals("parked", b.customMessages.get(0).message().optString("text"));
    }

    @Test
    public void disconnectDoesNotReconnectAndALaterConnectWorks() {
        Device a = h.connect("alice");
        String session = conn("alice").sessionId;
        a.client.disconnect();
        await(() -> !a.disconnects.isEmpty(), 10000);
        // FALSE marks a requested disconnect, so no reconnect follows.
        assertEquals(Boolean.FALSE, a.disconnects.get(0));
        assertFalse(a.client.isConnected());
        // Until the server drops alice's old connection, conn would still return it, and the
        // session comparison below would be meaningless.
        await(() -> h.server.connsOf("alice").isEmpty(), 5000);

        h.connect(a);
        // The second connect counts as fresh (FALSE), not as a reconnect.
        assertEquals(Boolean.FALSE, a.connects.get(1));
        assertEquals("alice", a.client.getUserId());
        assertNotEquals(session, conn("alice").sessionId);
    }

    @Test
    public void serverPingIsAnswered() {
        h.connect("alice");
        // The server's ping call reports 1 for alice's single connection. The connection's pings
        // counter reaching 1 shows the client answered.
        assertEquals(1, h.server.ping("alice"));
        await(() -> conn("alice").pings.get() == 1, 5000);
    }

    @Test
    public void idleConnectionIsClosedByThePingThreadAndReconnected() {
        // With a negative timeout every check finds the connection idle.
        CallState.timeoutMs = -60000;
        Device a = h.connect("alice");
        await(() -> !a.disconnects.isEmpty(), 10000);
        // Restored as soon as the first disconnect is seen so the reconnection is not closed again
        // at once. tearDown restores it as well.
        CallState.timeoutMs = 45000;
        assertEquals(Boolean.TRUE, a.disconnects.get(0));
        // The second connect shows the ping thread's close was treated as a drop and retried.
        await(() -> a.connects.size() == 2, 15000);
    }
}
