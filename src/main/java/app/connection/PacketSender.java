/*
 * Sends outgoing signaling requests from one thread. enqueue adds to an unbounded queue, and run
 * takes each request in order and either writes it to the current SocketThread or parks it in
 * pending. SocketThread replaces the connection field on every reconnect, so sends go to the
 * newest socket.
 */
package app.connection;

import com.milatro.MilatroClient;

import signaling.SignalingRequest;
import signaling.RequestType;

import java.util.concurrent.LinkedBlockingQueue;

public final class PacketSender extends Thread {

    public final LinkedBlockingQueue<SignalingRequest> outgoing = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<SignalingRequest> pending = new LinkedBlockingQueue<>();
    public boolean running = false;
    public SocketThread connection;
    public MilatroClient client;
    
    public PacketSender(MilatroClient client) {
        this.client = client;
    }
    
    public final void enqueue(SignalingRequest request) {
        try {
            // put does not block on this unbounded queue; only an interrupt reaches the catch.
            outgoing.put(request);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public final void run() {
        
        // A second direct call to run returns at once instead of starting a second consumer loop.
        if(running){
            return;
        }
        
        running = true;
        
        while (running) {
            try {
                // Blocks until a request is available.
                SignalingRequest request = outgoing.take();
                // While not connected, only AUTHEN is sent, and only over a ready connection.
                // Everything else goes to pending, which ConnectResponseHandler hands on once connected.
                if(connection == null || !client.isConnected()){
                    //connecting to server
                    if(request.type == RequestType.AUTHEN.code){
                        if(connection != null && connection.isReady()){
                            connection.send(request);
                        }else{
                            pending.put(request);
                        }
                    }else{
                        pending.put(request);
                    }
                }else{
                    connection.send(request);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
    }

}
