/*
 * Receives the TLS handshake-completed callback that SocketThread registers, and takes no action
 * on it.
 */
package app.connection;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

public final class HandshakeListener implements HandshakeCompletedListener {
    
    @Override
    public final void handshakeCompleted(HandshakeCompletedEvent event) {
    
    }
}
