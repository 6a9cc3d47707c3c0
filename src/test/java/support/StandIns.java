/*
 * Sets up one test's servers and devices. The constructor resets the library's process-wide
 * statics, then starts an ApiServer and a SignalingServer built on it. device() makes a client
 * with its own storage, pointed at both servers, with a token for the user; connect() starts that
 * client and waits for it. await runs Robolectric's main looper on every poll, so work the client
 * posts to the main thread runs while the test waits. close disconnects every device made here,
 * then stops the signaling server.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.media.ApiConfig;
import app.media.ServerList;
import app.media.TokenStorage;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;
import stubs.server.SignalingServer;

/**
 * Test harness: starts the stand-in signaling and HTTP servers and makes clients pointed at them,
 * one per simulated device. Use in a Robolectric test; close() in @After.
 */
public final class StandIns implements AutoCloseable {

    public final ApiServer http;
    public final SignalingServer server;
    /**
     * Every Device made here, connected or not, so close can disconnect them all.
     */
    private final List<Device> devices = new CopyOnWriteArrayList<>();

    public StandIns() throws Exception {
        // Process-wide settings of the library, left over from an earlier test.
        ServerList.addresses.clear();
        ServerList.current = null;
        ApiConfig.instance = null;
        TokenStorage.instance = null;
        http = new ApiServer();
        server = new SignalingServer(http).start();
    }

    /** A client of userId on its own device (storage), pointed at the stand-ins, not connected. */
    public Device device(String userId, String deviceName) {
        MilatroClient client = new MilatroClient(new DeviceContext(RuntimeEnvironment.getApplication(), deviceName));
        client.setHost(List.of(new SocketAddress("127.0.0.1", server.port(), "localhost")));
        client.setBaseAPIUrl(http.url());
        client.setMilatroXBaseUrl(http.url());
        Device d = new Device(client, server.issueToken(userId));
        devices.add(d);
        return d;
    }

    /** A client of userId on a device named after the user, connected. */
    public Device connect(String userId) {
        return connect(device(userId, userId));
    }

    public Device connect(Device d) {
        // Counting from the current size stops an event from an earlier connection from ending the
        // wait: a device that already has one recorded connect needs a second one, and isConnected
        // must also hold.
        int before = d.connects.size();
        d.client.connect(d.token);
        await(() -> d.connects.size() > before && d.client.isConnected(), 10000);
        return d;
    }

    /** Idles the main looper until the condition holds; fails after timeoutMs. */
    public static void await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that already holds
            // returns even with a timeout of zero.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() {
        for (Device d : devices) {
            d.client.disconnect();
        }
        server.stop();
    }
}
