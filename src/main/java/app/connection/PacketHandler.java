/*
 * Decodes length-prefixed frames from a connection's read buffer and routes each one to the
 * MessageHandler registered for its type. A frame is a 2-byte header, a 4-byte length, a 2-byte
 * type, then that many body bytes. It also holds the reconnect settings that SocketThread resets
 * after a successful connect and doubles after each drop.
 */
package app.connection;

import com.milatro.MilatroClient;

import signaling.SignalingRequest;
import handler.MessageHandler;

import app.media.CallState;

import java.nio.ByteBuffer;

public final class PacketHandler {
    
    public MilatroClient client;
    public boolean autoReconnect;
    public int reconnectDelay;

    public PacketHandler(MilatroClient client) {
        autoReconnect = true;
        reconnectDelay = 500;
        this.client = client;
    }
    
    public final void dispatch(SignalingRequest request, SocketThread socketThread) 
    {
        
        synchronized (CallState.sendLock) {
            if (socketThread == null)
                return;
        }
        // Marks the connection as active so PingThread does not close it as idle.
        socketThread.lastActivity = System.currentTimeMillis();
        // Handlers are keyed by the type as a decimal string, so type 7 looks up "7". Handler
        // exceptions are printed and swallowed, so one bad message does not end the read loop.
        MessageHandler messageHandler = MessageHandler.handlers.get(String.valueOf(request.type));
        if (messageHandler != null) {
            try {
                    messageHandler.handle(client, request);
            } catch (Exception e) {
                    e.printStackTrace();
            }
        }
    }
    
    public final void readPackets(SocketThread socketThread, ByteBuffer buffer) {
        while (true) {
            if (buffer.remaining() <= 0){
                return;
            }
            if (buffer.remaining() >= 8)
            {
                buffer.mark();
                byte[] header = new byte[2];
                buffer.get(header);
                int length = buffer.getInt();
                short type = buffer.getShort();
                SignalingRequest request = new SignalingRequest(type);
                if (length > 0) {
                    // Incomplete body: reset to the mark so the 8 header bytes stay unread, and
                    // SocketThread's compact keeps them for the next read.
                    if (buffer.remaining() < length) {
                            buffer.reset();
                            return;
                    }

                    byte[] body = new byte[length];
                    buffer.get(body);
                    request.body = body;
                    request.length = length;
                }
                dispatch(request, socketThread);
            }
            else
            {
                return;
            }
        }
    }

}
