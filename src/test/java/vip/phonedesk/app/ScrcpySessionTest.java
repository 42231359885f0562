package vip.phonedesk.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen session on the phone stand-in's screen server. */
@RunWith(RobolectricTestRunner.class)
public class ScrcpySessionTest implements ScrcpySession.Sink {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<byte[]> video = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> control = new LinkedBlockingQueue<>();
    private final StringBuffer log = new StringBuffer();
    private volatile long backlog;
    private PhoneStandIn phone;
    private AdbLink link;

    @Override public void video(byte[] data, int len) { video.add(Arrays.copyOf(data, len)); }
    @Override public void log(String line) { log.append(line); }
    @Override public void controlFromDevice(byte[] data, int len) { control.add(Arrays.copyOf(data, len)); }
    @Override public long backlog() { return backlog; }
    @Override public void ended(String reason) { }

    @Before
    public void connect() throws Exception {
        phone = new PhoneStandIn("--pair");
        link = phone.pairAndConnect(app);
    }

    @After
    public void close() throws Exception {
        link.disconnect();
        phone.close();
    }

    private ScrcpySession start(String scid) throws Exception {
        ScrcpySession s = new ScrcpySession(app, link, scid, MainActivity.VERSION,
            new String[]{"scid=" + scid, "tunnel_forward=true", "audio=false"}, this);
        s.start();
        return s;
    }

    @Test
    public void pumpsVideoAndControlBothWaysAndStops() throws Exception {
        ScrcpySession s = start("1a2b3c");
        assertEquals(68, video.poll(10, TimeUnit.SECONDS).length);
        assertEquals(0x40, video.poll(5, TimeUnit.SECONDS)[0] & 0xff);
        byte[] text = "hi".getBytes("UTF-8");
        s.writeControl(ByteBuffer.allocate(14 + text.length).put((byte) 9).putLong(77).put((byte) 0)
            .putInt(text.length).put(text).array());
        assertArrayEquals(ByteBuffer.allocate(9).put((byte) 1).putLong(77).array(),
            control.poll(5, TimeUnit.SECONDS));
        assertNotEquals(0, video.poll(5, TimeUnit.SECONDS).length);
        s.stop();
        PhoneStandIn.await(5, () -> !PhoneStandIn.servers(link).contains("scid=1a2b3c"));
    }

    @Test
    public void skipsPlainFramesWhileBehindAndAsksForAKeyFrame() throws Exception {
        backlog = 1 << 20;
        ScrcpySession s = start("4d5e6f");
        video.poll(10, TimeUnit.SECONDS);
        long end = System.currentTimeMillis() + 3000;
        int keySyncs = 0;
        while (System.currentTimeMillis() < end) {
            byte[] p = video.poll(100, TimeUnit.MILLISECONDS);
            if (p == null) continue;
            assertTrue("a plain frame was forwarded", (p[0] & 0xe0) != 0);
            if ((p[0] & 0x20) != 0) keySyncs++;
        }
        assertTrue(keySyncs > 0);
        assertTrue(log.toString().contains("control: reset video"));
        s.stop();
    }

    @Test
    public void killsALeftoverServer() throws Exception {
        ProcessBuilder leftover = new ProcessBuilder("python3", "stubs/phone/bin/app_process", "/",
            "com.genymobile.scrcpy.Server", MainActivity.VERSION, "scid=7e7e");
        leftover.environment().put("CLASSPATH", "src/main/assets/scrcpy-server");
        Process p = leftover.start();
        PhoneStandIn.await(5, () -> PhoneStandIn.servers(link).contains("scid=7e7e"));
        start("8f8f").stop();
        assertTrue(p.waitFor(5, TimeUnit.SECONDS));
    }
}
