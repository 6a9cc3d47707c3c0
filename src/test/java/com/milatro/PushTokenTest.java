/*
 * Tests push token registration and unregistration for a connected alice on a fresh StandIns
 * harness per test. The server keeps tokens per user and then per package name, so setUp records
 * the app's package name as the key to read back. Each test checks three things: the server's
 * token lists, the entries the client writes to TokenStorage, and the codes and messages that
 * reach the Results.Status callbacks. That includes refusals made before any request is sent.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.media.TokenStorage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.Device;
import support.Results;
import support.StandIns;

/** Push token registration jobs against the stand-in signaling server. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    private StandIns h;
    private Device a;
    /**
     * Key under which the server files this app's tokens and from which the local register entry's
     * name is built.
     */
    private String pkg;

    @Before
    public void setUp() throws Exception {
        h = new StandIns();
        // Every test starts with alice already connected, because all three push calls fail when
        // the client is offline.
        a = h.connect("alice");
        pkg = a.client.getContext().getPackageName();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * Reads alice's tokens for one package. The result is null once the server has removed that
     * package entirely, as the delete-others test shows.
     */
    private List<String> serverTokens(String packageName) {
        return h.server.pushTokens.get("alice").get(packageName);
    }

    @Test
    public void registerStoresTheTokenOnTheServerAndMarksItRegistered() throws Exception {
        Results.Status s = new Results.Status();
        a.client.registerPushToken("tok-1", s);
        s.awaitOk();
        assertEquals(List.of("tok-1"), serverTokens(pkg));
        JSONObject stored = new JSONObject(TokenStorage.getInstance(a.client.getContext()).getValue("push_register_" + pkg));
        assertEquals("tok-1", stored.getString("token"));
        assertEquals("registered", stored.getString("status"));
    }

    @Test
    public void registerAndDeleteOthersReplacesTheUsersTokens() {
        Results.Status first = new Results.Status();
        a.client.registerPushToken("tok-1", first);
        first.awaitOk();
        // Seeds a token under another package straight into the server map so the next call has
        // something to delete.
        h.server.pushTokens.get("alice").put("other.app", new CopyOnWriteArrayList<>(List.of("tok-x")));

        Results.Status s = new Results.Status();
        // Registering tok-2 replaces tok-1 in this package's list and removes the other.app entry
        // altogether, not merely its tokens.
        a.client.registerPushTokenAndDeleteOthers("tok-2", List.of("other.app"), s);
        s.awaitOk();
        assertEquals(List.of("tok-2"), serverTokens(pkg));
        assertNull(serverTokens("other.app"));
    }

    @Test
    public void unregisterRemovesTheTokenAndThePendingEntry() {
        Results.Status reg = new Results.Status();
        a.client.registerPushToken("tok-1", reg);
        reg.awaitOk();

        Results.Status s = new Results.Status();
        a.client.unregisterPushToken("tok-1", s);
        s.awaitOk();
        assertTrue(serverTokens(pkg).isEmpty());
        assertNull(TokenStorage.getInstance(a.client.getContext()).getValue("push_unregister"));

        // A token the server does not hold comes back as r=2.
        Results.Status unknown = new Results.Status();
        a.client.unregisterPushToken("tok-1", unknown);
        // The same token is already gone, so the server answers with result 2 and this message.
        assertEquals(2, unknown.awaitError().getCode());
        assertEquals("Fail to unregister push token. Device token does not exist.", unknown.error.getMessage());
    }

    @Test
    public void refusalsReachOnError() {
        Results.Status blank = new Results.Status();
        // A token of only whitespace counts as empty and is refused with code -1.
        a.client.registerPushToken("  ", blank);
        assertEquals(-1, blank.error.getCode());
        assertEquals("Device token can not empty", blank.error.getMessage());

        Results.Status blankUnregister = new Results.Status();
        // A null token is refused with the same message as a blank one.
        a.client.unregisterPushToken(null, blankUnregister);
        assertEquals("Device token can not empty", blankUnregister.error.getMessage());

        // Bob's device exists but never connected, so each call is refused locally with -1.
        Device offline = h.device("bob", "bob-phone");
        Results.Status[] notConnected = {new Results.Status(), new Results.Status(), new Results.Status()};
        offline.client.registerPushToken("tok", notConnected[0]);
        offline.client.registerPushTokenAndDeleteOthers("tok", List.of(), notConnected[1]);
        offline.client.unregisterPushToken("tok", notConnected[2]);
        for (Results.Status s : notConnected) {
            assertFalse(s.ok);
            assertEquals(-1, s.error.getCode());
            assertEquals("MilatroClient not connected.", s.error.getMessage());
        }
        // No bob entry on the server confirms that none of the refused calls reached it.
        assertNull(h.server.pushTokens.get("bob"));
    }
}
