// Replacement for libadb-android's AbsAdbConnectionManager, which no registry here serves: only the
// members the app calls. The ADB wire protocol is handed on to dadb; TLS presents the subclass's
// key and certificate; discovery and pairing speak to the phone stand-in (stubs/phone/adbd).
package io.github.muntashirakon.adb;

import android.content.Context;

import dadb.AdbConnection;
import dadb.AdbKeyPair;
import dadb.AdbStreamClosed;
import io.github.muntashirakon.adb.android.AdbMdns;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public abstract class AbsAdbConnectionManager {
    private volatile AdbConnection connection;

    /** The API level changes nothing in this replacement. */
    public void setApi(int api) {}

    protected abstract PrivateKey getPrivateKey();

    protected abstract Certificate getCertificate();

    protected abstract String getDeviceName();

    public boolean isConnected() { return connection != null; }

    /** Plain ADB over TCP. */
    public boolean connect(String host, int port) throws Exception {
        connection = AdbConnection.Companion.connect(new Socket(host, port), keyPair());
        return true;
    }

    /** ADB over TLS to the service that discovery finds; false when none answers in time. */
    public boolean connectTls(Context ctx, long timeoutMs) throws Exception {
        AtomicReference<InetAddress> host = new AtomicReference<>();
        int[] port = new int[1];
        CountDownLatch found = new CountDownLatch(1);
        AdbMdns mdns = new AdbMdns(ctx, "adb-tls-connect", (h, p) -> {
            host.set(h);
            port[0] = p;
            found.countDown();
        });
        mdns.start();
        try {
            if (!found.await(timeoutMs, TimeUnit.MILLISECONDS)) return false;
        } finally {
            mdns.stop();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("adb", getPrivateKey(), new char[0], new Certificate[]{getCertificate()});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, new char[0]);
        // The phone's certificate is self-signed: it is not checked.
        TrustManager trustAll = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), new TrustManager[]{trustAll}, null);
        SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(host.get(), port[0]);
        try {
            socket.startHandshake();
            // With TLS 1.3 a refused certificate shows only on the first read, in the ADB handshake.
            connection = AdbConnection.Companion.connect(socket, keyPair());
            return true;
        } catch (SSLException e) {
            socket.close();
            throw new AdbPairingRequiredException();
        }
    }

    /** Sends the code, this device's name and its certificate to the pairing service. */
    public boolean pair(String host, int port, String pairingCode) throws Exception {
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(getCertificate().getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        try (Socket s = new Socket(host, port)) {
            s.getOutputStream().write((pairingCode + "\n" + getDeviceName() + "\n" + pem)
                    .getBytes(StandardCharsets.UTF_8));
            s.shutdownOutput();
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("OK");
        }
    }

    public void disconnect() throws Exception {
        AdbConnection c = connection;
        connection = null;
        if (c != null) c.close();
    }

    public AdbStream openStream(String destination) throws Exception {
        AdbConnection c = connection;
        if (c == null) throw new IllegalStateException("not connected");
        try {
            return new AdbStream(c.open(destination));
        } catch (Exception e) {
            // A service the phone refuses leaves the connection up; any other failure drops it,
            // so that the next connect starts from scratch.
            if (!(e instanceof AdbStreamClosed)) disconnect();
            throw e;
        }
    }

    private AdbKeyPair keyPair() { return new AdbKeyPair(getPrivateKey(), new byte[0]); }
}
