/*
 * Supplies the RSA key and self-signed certificate that identify this app to ADB, as a
 * process-wide singleton of the library's connection manager. The first getInstance builds it. The
 * key and certificate are read back from the app's files directory when both files exist;
 * otherwise they are created and saved there, so the same identity is used after a restart.
 */
package vip.phonedesk.app;

import android.content.Context;
import android.os.Build;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;

public class AdbManager extends AbsAdbConnectionManager {
    /**
     * Created lazily by getInstance and never replaced, so every caller shares one connection
     * state and one key.
     */
    private static AbsAdbConnectionManager INSTANCE;

    private PrivateKey privateKey;
    private Certificate certificate;

    public static synchronized AbsAdbConnectionManager getInstance(Context ctx) throws Exception {
        // Uses the application context so the singleton does not hold an Activity.
        if (INSTANCE == null) INSTANCE = new AdbManager(ctx.getApplicationContext());
        return INSTANCE;
    }

    private AdbManager(Context ctx) throws Exception {
        setApi(Build.VERSION.SDK_INT);
        File keyFile = new File(ctx.getFilesDir(), "adbkey");
        File certFile = new File(ctx.getFilesDir(), "adbcert.pem");
        // Loads only when both files exist; if either is missing, a new pair is generated and both
        // files are overwritten.
        if (keyFile.exists() && certFile.exists()) {
            privateKey = readKey(keyFile);
            certificate = readCert(certFile);
        } else {
            generate(keyFile, certFile);
        }
    }

    /** Creates the RSA key and the self-signed certificate ADB expects. */
    private void generate(File keyFile, File certFile) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048, SecureRandom.getInstance("SHA1PRNG"));
        KeyPair kp = kpg.generateKeyPair();
        java.security.PublicKey pub = kp.getPublic();
        privateKey = kp.getPrivate();

        Date notBefore = new Date();
        // 20 years in ms: 20 × 365 × 24 × 3600 × 1000 = 630,720,000,000, beyond int range, so the
        // 20L keeps the product in long arithmetic.
        Date notAfter = new Date(System.currentTimeMillis() + 20L * 365 * 24 * 3600 * 1000);
        // The current time in milliseconds gives a positive serial number.
        BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());

        // Subject and issuer are the same name and the signer is the new key, so the certificate
        // is self-signed.
        org.bouncycastle.asn1.x500.X500Name bcSubject =
                new org.bouncycastle.asn1.x500.X500Name("CN=PhoneDesk");
        org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder builder =
                new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(
                        bcSubject, serial, notBefore, notAfter, bcSubject, pub);
        org.bouncycastle.operator.ContentSigner signer =
                new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA")
                        .build(privateKey);
        certificate = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter()
                .getCertificate(builder.build(signer));

        // Save as a PKCS8 private key and a PEM certificate.
        try (OutputStream os = new FileOutputStream(keyFile)) {
            // getEncoded on an RSA private key yields PKCS#8 DER, the form readKey parses back.
            os.write(privateKey.getEncoded());
        }
        try (OutputStream os = new FileOutputStream(certFile)) {
            os.write("-----BEGIN CERTIFICATE-----\n".getBytes());
            // Base64.DEFAULT wraps lines and ends with a newline, so the END marker starts its own
            // line and the PEM reads back through CertificateFactory.
            os.write(android.util.Base64.encode(certificate.getEncoded(),
                    android.util.Base64.DEFAULT));
            os.write("-----END CERTIFICATE-----\n".getBytes());
        }
    }

    private PrivateKey readKey(File f) throws Exception {
        byte[] b = readAll(new FileInputStream(f));
        java.security.spec.PKCS8EncodedKeySpec spec = new java.security.spec.PKCS8EncodedKeySpec(b);
        return KeyFactory.getInstance("RSA").generatePrivate(spec);
    }

    private Certificate readCert(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Reads to end of stream, then closes the stream.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) bos.write(b, 0, n);
        in.close();
        return bos.toByteArray();
    }

    /**
     * Hands the loaded or generated key and certificate to the base class.
     */
    @Override
    protected PrivateKey getPrivateKey() { return privateKey; }

    @Override
    protected Certificate getCertificate() { return certificate; }

    /**
     * Fixed name returned to the base class as this client's device name.
     */
    @Override
    protected String getDeviceName() { return "PhoneDesk"; }
}
