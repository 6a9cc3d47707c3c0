package app.connection;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.listener.MilatroConnectionListener;

import app.media.CallState;
import app.media.ServerList;
import app.security.SslFactory;

import signaling.SignalingRequest;
import signaling.RequestType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class SocketThread extends Thread {
    
    /**
     * Connect timeout in milliseconds, passed to Socket.connect.
     */
    public int timeout;
    
    public PacketHandler handler;
    /**
     * Holds received bytes between reads, so a frame split across reads is completed by later
     * chunks; it is 5 MiB and allocated per instance.
     */
    public final ByteBuffer readBuffer;
    public String host;
    public Socket socket;
    public InputStream input;
    public OutputStream output;
    /**
     * Set at construction and on each dispatched packet; PingThread compares it with the current
     * time to detect an idle link.
     */
    public long lastActivity;
    public InetSocketAddress address;
    /**
     * Shared by all instances and created lazily by the first secure constructor through initSsl.
     */
    public static SSLSocketFactory sslSocketFactory;
    public static HostnameVerifier hostnameVerifier;
    public boolean secure;
    /**
     * Set true only after the streams are obtained in run; isReady requires it.
     */
    public boolean connected;

    public SocketThread(PacketHandler handler, String ip, int port, boolean secure, String host) {
        // InetSocketAddress resolves ip if it is a host name and rejects a port outside 0 to
        // 65535.
        this(handler, new InetSocketAddress(ip, port), secure, host);
    }

    /**
     * Only creates an unconnected socket; no network I/O happens until run calls connect.
     */
    public SocketThread(PacketHandler handler, InetSocketAddress address, boolean secure, String host) {
        super("io-thread");
        this.connected = false;
        this.timeout = 15000;
        this.readBuffer = ByteBuffer.allocateDirect(5242880);
        this.lastActivity = System.currentTimeMillis();
        this.address = address;
        this.handler = handler;
        this.secure = secure;
        this.host = host;
        if(secure){
            if(sslSocketFactory == null){
                initSsl();
            }
            try {
                socket = sslSocketFactory.createSocket();
            } catch (IOException ex) {
                Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }else{
            socket = new Socket();
        }
    }
    
    /**
     * On a factory error the exception is logged and sslSocketFactory stays as it was; the default
     * HTTPS verifier is taken either way.
     */
    public static void initSsl() {
        try {
            sslSocketFactory = SslFactory.create();
        } catch (NoSuchAlgorithmException | KeyManagementException ex) {
            Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
        }
        hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }
    
    @Override
    public final void run() {
        boolean ok = false;
        
        try {
            socket.connect(address, timeout);
            
            if(secure){
                SSLSocket sslSocket = (SSLSocket) socket;
                sslSocket.addHandshakeCompletedListener(new HandshakeListener());
                // Starting the handshake explicitly makes TLS failures surface here as an
                // IOException rather than on the first read or write.
                sslSocket.startHandshake();
                // throws if the peer's identity could not be verified
                Objects.toString(sslSocket.getSession().getPeerPrincipal());
                
                // The name checked is the server's accepted SSL name, not the IP it connected to.
                // On a mismatch the socket is closed and the thrown IOException is caught below,
                // leaving ok false.
                boolean hostnameValid = hostnameVerifier.verify(host, sslSocket.getSession());
                if(!hostnameValid){
                    if (socket.isConnected() && !socket.isClosed()) {
                        try {
                            socket.close();
                        } catch (IOException ex) {
                            Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    throw new IOException("SSL/TLS - Hostname not valid: " + host + "; PeerPrincipal: " + sslSocket.getSession().getPeerPrincipal());
                }
            }
            
            input = socket.getInputStream();
            output = socket.getOutputStream();
            
            connected = true;
            ok = true;
        } catch (IOException | IllegalArgumentException ex) {
            // ok stays false: the stream is closed and, with autoReconnect, retried below.
        }

        // ok is true only when connect, the TLS checks and stream setup all succeeded.
        if(ok && this.socket.isConnected()){
            
            //reset reconnect delay
            handler.reconnectDelay = 500;
            //reset retry count
            handler.client.retryCount = 0;
            
            MilatroClient client = handler.client;
            SignalingRequest authenRequest = new SignalingRequest(RequestType.AUTHEN);
            authenRequest.put("accesstoken", client.accessToken);
            synchronized (CallState.lock) {
                // Incremented under CallState.lock so requests built on different threads get
                // distinct ids.
                int requestId = ++CallState.requestCounter;
                authenRequest.put("requestId", requestId);
            }
            authenRequest.put("sdkVersion", "1.1.8");
            WindowManager wm = (WindowManager) client.context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point screenSize = new Point();
            // Older API levels lack getSize, so the width and height getters are used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(screenSize);
            } else {
                screenSize.x = display.getWidth();
                screenSize.y = display.getHeight();
            }
            authenRequest.put("screenSize", screenSize.x + "x" + screenSize.y);
            authenRequest.put("platformVersion", Build.VERSION.RELEASE);
            authenRequest.put("deviceName", Build.MODEL);
            authenRequest.put("platform", 2);
            authenRequest.put("deviceId", client.deviceId);
            // A new session id is made only for a fresh session, for example deviceId "-"
            // 1700000000000. A reconnect resends the stored client.sessionId.
            if(!client.reconnecting){
                client.sessionId = client.deviceId + "-" + System.currentTimeMillis();
                authenRequest.put("sessionId", client.sessionId);
            }else{
                authenRequest.put("sessionId", client.sessionId);
            }
            if(client.packetSender != null){
                // Queued rather than written directly; connected is already true, so PacketSender
                // sees isReady and sends AUTHEN ahead of the parked pending requests.
                client.packetSender.enqueue(authenRequest);
            }
            //get data from server
            int count;
            // Each chunk is appended to readBuffer, flip exposes everything buffered, readPackets
            // consumes complete frames, and compact moves any partial frame to the front. For
            // example, 12 leftover bytes of a 20-byte frame stay buffered until the next 8 arrive.
            // A read of 0 loops again; -1 means end of stream.
            while(socket.isConnected()){
                try{
                    byte[] chunk = new byte[4096];
                    count = this.input.read(chunk);

                    if (count > 0) {
                        this.readBuffer.put(chunk, 0, count);
                        this.readBuffer.flip();
                        handler.readPackets(this, readBuffer);
                        this.readBuffer.compact();
                        continue;
                    }
                    if (count < 0) {
                        break;
                    }
                }catch(IOException ex){
                    ex.printStackTrace();
                    break;
                }
            }
            
        }
        // Runs for failed connects as well as dropped ones, so every exit from run releases the
        // socket and streams.
        closeStreams();
        
        synchronized (CallState.sendLock) {
            
            // Set before the listener fires, so callbacks and PacketSender see the client as not
            // connected.
            handler.client.connected = false;
            //fire event
            MilatroConnectionListener connectionListener = handler.client.connectionListener;
            if(connectionListener != null){
                connectionListener.onConnectionDisconnected(handler.client, handler.autoReconnect);
            }

            if(handler.autoReconnect){

                try {
                    Thread.sleep(handler.reconnectDelay);
                } catch (InterruptedException ex) {
                    Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
                }

                //increase reconnect delay
                handler.reconnectDelay *= 2;
                if(handler.reconnectDelay > 5000){
                    handler.reconnectDelay = 5000;
                }

                int serverIndex = handler.client.serverIndex;
                //try 3 times (0, 1, 2) for each IP
                if(handler.client.retryCount >= 2){
                    if(serverIndex == -1 || serverIndex > ServerList.addresses.size() - 2){
                        serverIndex = 0;
                    } else{
                        serverIndex++;
                    }

                    handler.client.serverIndex = serverIndex;
                    handler.client.retryCount = -1;
                }
                
                // Index -1 means ServerList.current rather than an entry of the list.
                SocketAddress server = serverIndex == -1 ? ServerList.current : ServerList.addresses.get(serverIndex);
                String ip = server.getIp();
                int port = server.getPort();
                String host = server.getSslAcceptedIP();

                // Empty means no address of that family was found. The loop keeps the last IPv4
                // and last IPv6 result, and a lookup failure leaves both empty, so ip keeps the
                // server's raw value.
                String resolvedIpv4 = "";
                String resolvedIpv6 = "";
                try {
                    InetAddress[] inetAddrs = InetAddress.getAllByName(ip);
                    if(inetAddrs != null){
                        for(InetAddress inetAddr : inetAddrs){
                            if(inetAddr != null){
                                if(inetAddr instanceof Inet4Address){
                                    resolvedIpv4 = inetAddr.getHostAddress();
                                } else if(inetAddr instanceof Inet6Address){
                                    resolvedIpv6 = inetAddr.getHostAddress();
                                }
                            }
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                //get current connected network interfaces
                boolean hasNetworkAddress = false;
                try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    if(interfaces != null){
                        while (interfaces.hasMoreElements()) {

                            NetworkInterface networkInterface = interfaces.nextElement();

                            Enumeration<InetAddress> addrs = networkInterface.getInetAddresses();
                            if(addrs != null){
                                while (addrs.hasMoreElements()) {
                                    InetAddress networkAddr = addrs.nextElement();
                                    String hostAddr = networkAddr.getHostAddress();
                                    if(hostAddr != null){
                                        //don't collect loopback address
                                        if(!networkAddr.isLoopbackAddress()){
                                            //just ip4 address
                                            if(networkAddr instanceof Inet4Address){
                                                hasNetworkAddress = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                
                //no IPv4 interface address, using the resolved IPv6 address
                if(!hasNetworkAddress){
                    if(resolvedIpv6.length() > 0){
                        ip = resolvedIpv6;
                    }
                }else{
                    //IPv4 interface address present, using the resolved IPv4 address
                    if(resolvedIpv4.length() > 0){
                        ip = resolvedIpv4;
                    }
                }

                // The replacement keeps the same TLS setting and host. It is installed in the
                // client, sender and ping thread before it starts, so new sends and idle checks go
                // to it.
                SocketThread replacement = new SocketThread(handler, ip, port, this.secure, host);
                MilatroClient client = handler.client;
                client.socketConnection = replacement;
                if(client.packetSender != null){
                    client.packetSender.connection = replacement;
                }
                if(client.pingThread != null){
                    client.pingThread.connection = replacement;
                }
                try{
                    replacement.start();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                handler.client.retryCount++;
            }
        }
    }
    
    /**
     * All four conditions must hold; for example, a socket that connected but whose TLS checks
     * failed is excluded because connected stays false.
     */
    public final boolean isReady() {
        return this.socket != null && connected && this.socket.isConnected() && !this.socket.isClosed();
    }
    
    /**
     * Can be called more than once and from PingThread's thread; an already closed socket is
     * skipped, and each close failure is only logged.
     */
    public final void closeStreams() {
        if (socket.isConnected() && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if(this.input != null){
            try {
                this.input.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if(this.output != null){
            try {
                this.output.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    public final boolean send(SignalingRequest packet) {
        boolean ok = false;
        // A json request is encoded to UTF-8 only when length is 0, so a body that was already set
        // is sent as is.
        if(packet.json != null){
            if(packet.length == 0){
                try {
                    packet.body = packet.json.toString().getBytes("UTF-8");
                    packet.length = packet.body.length;
                } catch (UnsupportedEncodingException e) {
                    return false;
                }
            }
        }
        // 8 framing bytes plus the body, matching what PacketHandler.readPackets reads; a 20-byte
        // body gives a 28-byte frame.
        ByteBuffer buffer = ByteBuffer.allocate(8 + packet.length);
        buffer.put(SignalingRequest.header);
        buffer.putInt(packet.length);
        buffer.putShort(packet.type);
        buffer.put(packet.body);
        buffer.flip();
        byte[] sendBytes = buffer.array();
        int sendLength = buffer.remaining();
        // Returns false when there is no output stream, the socket is not connected, or the write
        // throws; the frame is written in a single call.
        if(this.output != null && socket.isConnected()){
            try {
                this.output.write(sendBytes, 0, sendLength);
                ok = true;
            } catch (IOException ex) {
                Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return ok;
    }
    
}
