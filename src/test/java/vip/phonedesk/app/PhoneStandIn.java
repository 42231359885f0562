package vip.phonedesk.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the phone stand-in, stubs/phone/adbd, for one test, on a state folder of its own. */
class PhoneStandIn implements AutoCloseable {
    private final Process process;
    /** The pairing code that the stand-in printed, with --pair. */
    String code;

    PhoneStandIn(String... options) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("python3", "stubs/phone/adbd", "--state",
            Files.createTempDirectory("phone").toString()));
        cmd.addAll(Arrays.asList(options));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; !"ready".equals(line = out.readLine()); ) {
            if (line == null) throw new IOException("the phone stand-in did not start");
            if (line.startsWith("pairing code: ")) code = line.substring(14);
        }
        Thread drain = new Thread(() -> {
            try { while (out.readLine() != null) { } } catch (IOException ignored) { }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** Pairs the app with this stand-in (started with --pair) and connects. */
    AdbLink pairAndConnect(Context ctx) throws Exception {
        AdbLink link = new AdbLink(ctx, null);
        link.pair(code);
        link.connect();
        return link;
    }

    interface Condition { boolean met() throws Exception; }

    /** Waits up to the given seconds, running the main looper's tasks, until done; fails if never. */
    static void await(int seconds, Condition done) throws Exception {
        for (int i = 0; i < seconds * 10 && !done.met(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.met());
    }

    /** The running screen servers, as the app's own ps lists them. */
    static String servers(AdbLink link) throws Exception {
        StringBuilder found = new StringBuilder();
        for (String line : new String(link.run("ps -A -o PID,ARGS"), "UTF-8").split("\n")) {
            if (line.contains("com.genymobile.scrcpy.Server")) found.append(line).append('\n');
        }
        return found.toString();
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
