/*
 * Callbacks the client raises for its signaling connection: connecting, disconnecting and being
 * refused, then incoming calls of two call types, and custom or topic messages from other users.
 * Every method is abstract, so an implementer must provide all seven, even the ones it ignores.
 */
package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

/**
 * Events of the client's signaling connection.
 */
public interface MilatroConnectionListener {

    /** The server accepted the access token; isReconnect is true after an automatic reconnect. */
    void onConnectionConnected(MilatroClient client, boolean isReconnect);

    /** The connection ended; isReconnecting is true when the client will connect again by itself. */
    void onConnectionDisconnected(MilatroClient client, boolean isReconnecting);

    /** The server refused the connection (e.g. the access token). */
    void onConnectionError(MilatroClient client, MilatroError error);

    void onIncomingCall(MilatroCall call);

    void onIncomingCall2(MilatroCall2 call);

    void onCustomMessage(String fromUser, JSONObject message);

    void onTopicMessage(String fromUser, JSONObject message);
}
