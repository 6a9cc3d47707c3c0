/*
 * Builds TLS sockets from an SSLContext whose init gets three nulls, which makes JSSE use its
 * default key managers, trust managers and random source.
 */
package app.security;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS socket factory for the signaling connection, with the platform's default trust.
 */
public final class SslFactory {

    public static SSLSocketFactory create() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        return context.getSocketFactory();
    }
}
