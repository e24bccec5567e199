/*
 * Wraps the platform's default SSL socket factory and sends every socket it creates through
 * enableTLS before returning it. Cipher-suite queries go straight to the delegate. Each
 * createSocket overload makes its socket with the matching delegate overload, so only the enabled
 * protocol list differs from what the platform would give.
 */
package net.rd.android.membercentric.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's default socket factory, and so its default trust, with TLS 1.1 and 1.2 turned on
 * for every socket where the platform supports them but leaves them off (older Android versions).
 */
public class TLSSocketFactory extends SSLSocketFactory {
    private static final String[] REQUIRED_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    /**
     * Looked up once per instance. Every socket and cipher list comes from this one factory.
     */
    private final SSLSocketFactory delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * A socket that is not an SSLSocket is returned untouched. For an SSLSocket, the enabled
     * protocols are kept in their order and supported TLS 1.1 and 1.2 are added after them. For
     * example, enabled {TLSv1} and supported {TLSv1, TLSv1.1, TLSv1.2} give {TLSv1, TLSv1.1,
     * TLSv1.2}.
     */
    private Socket enableTLS(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // LinkedHashSet keeps the platform's order and drops duplicates. A protocol that is
            // already enabled is therefore not listed twice.
            Set<String> supported = new LinkedHashSet<>(Arrays.asList(sslSocket.getSupportedProtocols()));
            Set<String> enabled = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : REQUIRED_PROTOCOLS) {
                if (supported.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            // Only names the socket reports as supported are added, so setEnabledProtocols never
            // receives a protocol the socket does not know. With JSSE, an unknown name would throw
            // IllegalArgumentException.
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
