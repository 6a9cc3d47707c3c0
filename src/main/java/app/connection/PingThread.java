package app.connection;

import app.media.CallState;

/**
 * Closes a ready connection idle over CallState.timeoutMs plus 15 s, which ends its read loop and
 * starts reconnect.
 */
public final class PingThread extends Thread {

    public boolean running = false;
    
    public SocketThread connection;

    @Override
    public final void run() {
        running = true;

        while (running) {
            if (connection != null && connection.isReady() && System.currentTimeMillis() - connection.lastActivity > CallState.timeoutMs + 15000) {
                connection.closeStreams();
            }
            try {
                Thread.sleep(15000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
