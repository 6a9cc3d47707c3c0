/*
 * Updates the client's connection state from an authentication reply and tells the connection
 * listener. Both outcomes notify through client.scheduler, so listeners run on that executor
 * rather than inside handle. On failure the client's fields stay as they were.
 */
package handler;

import app.connection.PacketSender;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import signaling.SignalingRequest;

import org.json.JSONException;

/**
 * Reply to AUTHEN. On r=0 the client is connected: the requests parked while connecting are sent,
 * the ping thread is started, waiting chat requests are loaded and the connection listener hears
 * of it on the scheduler. Any other r means the server refused the connection.
 */
public final class ConnectResponseHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, SignalingRequest request) {
        request.parse();
        try {
            // If reading r fails, the catch below only prints the trace and neither listener
            // method is called.
            final int r = request.getInt("r");
            if (r != 0) {
                // The fallback text is used only when the reply carries no message.
                final MilatroError error = new MilatroError(r, request.getString("message", "Authentication failed."));
                client.scheduler.execute(new Runnable() {
                    public void run() {
                        MilatroConnectionListener listener = client.connectionListener;
                        if (listener != null) {
                            listener.onConnectionError(client, error);
                        }
                    }
                });
                return;
            }
            client.userId = request.getString("userId");
            client.projectId = request.getIntValue("projectId");
            // reconnecting stays true until disconnect(), so a reconnect keeps the session id.
            final boolean isReconnect = client.reconnecting;
            // isReconnect was read before this assignment, so the first successful connect reports
            // false and later ones true.
            client.reconnecting = true;
            client.connected = true;
            PacketSender sender = client.packetSender;
            if (sender != null) {
                // drainTo moves every parked packet into outgoing and leaves pending empty.
                sender.pending.drainTo(sender.outgoing);
            }
            // A Thread can be started only once; the NEW check keeps a reconnect from calling
            // start again, which would throw IllegalThreadStateException.
            if (client.pingThread != null && client.pingThread.getState() == Thread.State.NEW) {
                client.pingThread.start();
            }
            // Chat requests that waited for this user reach the live chat listener.
            client.getChatRequests(new LiveChatRequestCallback(client));
            client.scheduler.execute(new Runnable() {
                public void run() {
                    MilatroConnectionListener listener = client.connectionListener;
                    if (listener != null) {
                        listener.onConnectionConnected(client, isReconnect);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
