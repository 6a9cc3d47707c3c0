/*
 * Runs one JUnit test under Robolectric in which two MilatroClient instances connect to a local
 * SignalingServer and ApiServer, exchange one custom message, and disconnect. newClient points
 * each client at the local ports. Printer turns listener callbacks into counts on three shared
 * latches. waitFor pumps the main looper until a latch opens or ten seconds pass. The phases run
 * strictly in order (connect, send, disconnect), each starting only after waitFor returns for the
 * one before, and a phase that never completes ends the test with an AssertionError.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;
import stubs.server.SignalingServer;
import support.DeviceContext;

/**
 * The start: two users, each on a device of their own, connect to the stand-in servers and one
 * sends the other a custom message. Robolectric is the Android host.
 * Run: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ApiServer http = new ApiServer();
        // start() returns a SignalingServer, and that returned object is the one kept and later
        // used for port(), issueToken() and stop().
        SignalingServer server = new SignalingServer(http).start();
        System.out.println("stand-in signaling server on 127.0.0.1:" + server.port() + ", HTTP APIs on " + http.url());

        MilatroClient alice = newClient("alice-phone", server, http);
        MilatroClient bob = newClient("bob-phone", server, http);
        // Each latch starts at 2, one count per expected callback, so connected opens only after
        // both clients have reported onConnectionConnected.
        CountDownLatch connected = new CountDownLatch(2);
        // received needs two counts: bob's onCustomMessage and alice's send result. Because
        // onError also counts down, a failed send still leaves bob's count missing, so the test
        // then ends in a timeout rather than a pass.
        CountDownLatch received = new CountDownLatch(2);
        CountDownLatch disconnected = new CountDownLatch(2);
        alice.setConnectionListener(new Printer("alice", connected, received, disconnected));
        bob.setConnectionListener(new Printer("bob", connected, received, disconnected));
        // Both connects are started before any waiting, so the two handshakes proceed together and
        // a single waitFor covers both.
        alice.connect(server.issueToken("alice"));
        bob.connect(server.issueToken("bob"));
        waitFor(connected);
        System.out.println("alice is " + alice.getUserId() + ", bob is " + bob.getUserId());

        // The target is the plain user name "bob", the same name bob's token was issued for.
        alice.sendCustomMessage("bob", new JSONObject().put("text", "Hello Bob"), new StatusListener() {
            @Override
            public void onSuccess() {
                System.out.println("alice: custom message sent");
                received.countDown();
            }

            @Override
            public void onError(MilatroError error) {
                System.out.println("alice: custom message failed: " + error);
                received.countDown();
            }
        });
        waitFor(received);

        // Both disconnects are requested before waiting. A disconnect reported with isReconnecting
        // still counts down, so this phase does not tell a final disconnect from one that is
        // followed by a reconnect.
        alice.disconnect();
        bob.disconnect();
        waitFor(disconnected);
        server.stop();
    }

    static MilatroClient newClient(String device, SignalingServer server, ApiServer http) {
        // Each client gets its own DeviceContext over the same Robolectric application, labelled
        // by the device string.
        Context context = new DeviceContext(RuntimeEnvironment.getApplication(), device);
        MilatroClient client = new MilatroClient(context);
        // The single host entry sends the client's socket to the signaling server's port on the
        // loopback address.
        client.setHost(List.of(new SocketAddress("127.0.0.1", server.port(), "localhost")));
        // Both HTTP base URLs point at the same ApiServer.
        client.setBaseAPIUrl(http.url());
        client.setMilatroXBaseUrl(http.url());
        return client;
    }

    /** Runs the main looper (paused under Robolectric) until the latch opens or 10 s pass. */
    static void waitFor(CountDownLatch latch) throws InterruptedException {
        // The deadline is fixed once, on entry, at 10000 ms from now, and it is checked on every
        // pass.
        long end = System.currentTimeMillis() + 10000;
        while (latch.getCount() > 0 && System.currentTimeMillis() < end) {
            // Under Robolectric's paused looper, tasks posted to the main thread run only when
            // idle() is called, so every wait must go through this loop rather than latch.await.
            shadowOf(Looper.getMainLooper()).idle();
            // The 10 ms sleep lets work on other threads progress between passes, so a full 10 s
            // wait makes roughly 1000 passes.
            Thread.sleep(10);
        }
        // The count is checked again after the loop, so a latch that opened on the last pass still
        // counts as success.
        if (latch.getCount() > 0) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * One instance per client, with name labelling its printed lines. Connect and disconnect
     * events count down once per call, including reconnects. Errors, incoming calls and topic
     * messages only print.
     */
    static final class Printer implements MilatroConnectionListener {
        final String name;
        final CountDownLatch connected;
        final CountDownLatch received;
        final CountDownLatch disconnected;

        Printer(String name, CountDownLatch connected, CountDownLatch received, CountDownLatch disconnected) {
            this.name = name;
            this.connected = connected;
            this.received = received;
            this.disconnected = disconnected;
        }

        public void onConnectionConnected(MilatroClient client, boolean isReconnect) {
            System.out.println(name + ": connected as " + client.getUserId() + " (device " + client.deviceId + ")");
            connected.countDown();
        }

        public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
            System.out.println(name + ": disconnected" + (isReconnecting ? ", reconnecting" : ""));
            disconnected.countDown();
        }

        public void onConnectionError(MilatroClient client, MilatroError error) {
            // No latch is counted down here, so a failed connect surfaces only as a timeout in
            // waitFor.
            System.out.println(name + ": connection error " + error);
        }

        public void onIncomingCall(MilatroCall call) {
        }

        public void onIncomingCall2(MilatroCall2 call) {
        }

        public void onCustomMessage(String fromUser, JSONObject message) {
            System.out.println(name + ": custom message from " + fromUser + ": " + message);
            received.countDown();
        }

        public void onTopicMessage(String fromUser, JSONObject message) {
            System.out.println(name + ": topic message from " + fromUser + ": " + message);
        }
    }
}
