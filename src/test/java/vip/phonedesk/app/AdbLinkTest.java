package vip.phonedesk.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Constructor;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Connecting, running commands and the ADB identity, against the phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdbLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> log = new ArrayList<>();
    private final AdbLink link = new AdbLink(app, log::add);

    @After
    public void disconnect() { link.disconnect(); }

    @Test
    public void connectsOverTlsOnlyOncePairedAndRunsCommands() throws Exception {
        try (PhoneStandIn phone = new PhoneStandIn("--pair")) {
            try {
                link.connect();
                fail("connected unpaired");
            } catch (AdbLink.NeedsPairing expected) {
            }
            link.pair(phone.code);
            link.connect();
            assertTrue(link.isConnected());
            assertTrue(log.contains("connected to Wireless debugging"));
            assertEquals("hello\n", new String(link.run("echo hello"), "UTF-8"));
            assertTrue(link.ping());
        }
    }

    @Test
    public void fallsBackToPort5555AndElseReportsDebuggingOff() throws Exception {
        try {
            link.connect();
            fail("connected to nothing");
        } catch (Exception e) {
            assertEquals("Wireless debugging is off.", e.getMessage());
        }
        try (PhoneStandIn phone = new PhoneStandIn("--tcpip", "--no-tls")) {
            link.connect();
            assertTrue(log.contains("connected on port 5555"));
            assertTrue(link.ping());
        }
    }

    @Test
    public void aCallThatHangsResetsTheLink() throws Exception {
        try (PhoneStandIn phone = new PhoneStandIn("--pair")) {
            phone.pairAndConnect(app);
            try {
                link.withTimeout(() -> { Thread.sleep(5000); return null; }, 100, "a test call");
                fail("no timeout");
            } catch (Exception e) {
                assertTrue(e.getMessage().contains("stopped answering"));
            }
            assertFalse(link.isConnected());
        }
    }

    @Test
    public void theIdentityIsMadeOnceAndReadBack() throws Exception {
        Constructor<AdbManager> make = AdbManager.class.getDeclaredConstructor(Context.class);
        make.setAccessible(true);
        AdbManager first = make.newInstance(app), second = make.newInstance(app);
        assertArrayEquals(first.getPrivateKey().getEncoded(), second.getPrivateKey().getEncoded());
        Certificate cert = second.getCertificate();
        assertArrayEquals(first.getCertificate().getEncoded(), cert.getEncoded());
        cert.verify(cert.getPublicKey());
    }
}
