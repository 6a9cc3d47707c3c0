package app.connection;

import com.milatro.MilatroClient;

import signaling.SignalingRequest;
import signaling.RequestType;

import java.util.concurrent.LinkedBlockingQueue;

public final class PacketSender extends Thread {

    public final LinkedBlockingQueue outgoing = new LinkedBlockingQueue();
    public final LinkedBlockingQueue pending = new LinkedBlockingQueue();
    public boolean running = false;
    public SocketThread connection;
    public MilatroClient client;
    
    public PacketSender(MilatroClient client) {
        this.client = client;
    }
    
    /**
     * The queue is unbounded, so put does not wait; an interrupt drops the request.
     */
    public final void enqueue(SignalingRequest request) {
        try {
            outgoing.put(request);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public final void run() {
        
        // A second run call on the same object returns at once.
        if(running){
            return;
        }
        
        running = true;
        
        while (running) {
            try {
                SignalingRequest object = (SignalingRequest) outgoing.take();
                // While not connected, only AUTHEN is sent, and only over a ready connection.
                // Everything else goes to pending, which ConnectResponseHandler hands on once connected.
                if(connection == null || !client.isConnected()){
                    //connecting to server
                    if(object.type == RequestType.AUTHEN.code){
                        if(connection != null && connection.isReady()){
                            connection.send(object);                            
                        }else{
                            pending.put(object);
                        }
                    }else{
                        pending.put(object);
                    }
                }else{
                    connection.send(object);                    
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
    }

}
