/*
 * Records everything one simulated device's client reports. The constructor registers the Device
 * as the client's connection listener, and each callback appends its arguments to a list that
 * tests poll through StandIns.await. The lists only grow and are never cleared. A test therefore
 * compares sizes before and after an action, as StandIns.connect does with connects, or reads the
 * first entry, as the room-call tests do with incomingCalls2.
 */
package support;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One simulated device: its client and every connection event the client reported. */
public final class Device implements MilatroConnectionListener {

    /**
     * Pairs the sender's user id with the JSON body, so a test can check both who sent a message
     * and what it carried.
     */
    public record Received(String fromUser, JSONObject message) {
    }

    public final MilatroClient client;
    public final String token;
    /** isReconnect of each onConnectionConnected. */
    public final List<Boolean> connects = new CopyOnWriteArrayList<>();
    /** isReconnecting of each onConnectionDisconnected. */
    public final List<Boolean> disconnects = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let the test thread read while callbacks append, whichever thread the
     * client calls them on.
     */
    public final List<MilatroError> errors = new CopyOnWriteArrayList<>();
    public final List<Received> customMessages = new CopyOnWriteArrayList<>();
    public final List<Received> topicMessages = new CopyOnWriteArrayList<>();
    public final List<MilatroCall> incomingCalls = new CopyOnWriteArrayList<>();
    public final List<MilatroCall2> incomingCalls2 = new CopyOnWriteArrayList<>();

    /**
     * Registering here, before the client is ever connected, means no connection event goes
     * unrecorded.
     */
    Device(MilatroClient client, String token) {
        this.client = client;
        this.token = token;
        client.setConnectionListener(this);
    }

    @Override
    public void onConnectionConnected(MilatroClient client, boolean isReconnect) {
        connects.add(isReconnect);
    }

    @Override
    public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
        disconnects.add(isReconnecting);
    }

    @Override
    public void onConnectionError(MilatroClient client, MilatroError error) {
        errors.add(error);
    }

    @Override
    public void onIncomingCall(MilatroCall call) {
        incomingCalls.add(call);
    }

    @Override
    public void onIncomingCall2(MilatroCall2 call) {
        incomingCalls2.add(call);
    }

    @Override
    public void onCustomMessage(String fromUser, JSONObject message) {
        customMessages.add(new Received(fromUser, message));
    }

    @Override
    public void onTopicMessage(String fromUser, JSONObject message) {
        topicMessages.add(new Received(fromUser, message));
    }
}
