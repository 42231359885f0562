package vip.phonedesk.app;

import android.content.Context;
import android.util.Log;

import io.github.muntashirakon.adb.AdbStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One screen-stream session: pushes the bundled scrcpy server to the phone,
 * starts it, opens its abstract socket over adb, and pumps both directions.
 */
public class ScrcpySession {

    public interface Sink {
        void video(byte[] data, int len);
        void log(String line);
        /** Everything the phone sends on the control channel (device messages). */
        void controlFromDevice(byte[] data, int len);
        /** Unfinished video data waiting to be uploaded; big means the picture is
         *  updating faster than the upload, so older frames get skipped. */
        long backlog();
        /** The phone's server is gone (plain message, no technical detail). */
        void ended(String reason);
    }

    private final Context ctx;
    private final AdbLink adb;
    private final String scidHex, version;
    private final String[] extraArgs;
    private final Sink sink;

    private AdbStream shell, videoStream, controlStream;
    private OutputStream controlOut;
    private volatile boolean stopped;
    private final AtomicBoolean cleaned = new AtomicBoolean(false);

    public ScrcpySession(Context ctx, AdbLink adb, String scidHex, String version,
                         String[] extraArgs, Sink sink) {
        this.ctx = ctx;
        this.adb = adb;
        this.scidHex = scidHex;
        this.version = version;
        this.extraArgs = extraArgs;
        this.sink = sink;
    }

    private String serverPath() { return "/data/local/tmp/phonedesk-" + scidHex + ".jar"; }

    /**
     * Session ids of the servers started by sessions in this process that are
     * still running. Servers with any other id count as leftovers and get killed.
     */
    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

    private boolean clearLeftovers() {
        try {
            String ps = new String(adb.run("ps -A -o PID,ARGS"), "UTF-8");
            Set<String> running = new HashSet<>();
            List<String> kill = new ArrayList<>();
            for (String line : ps.split("\n")) {
                if (!line.contains("com.genymobile.scrcpy.Server")) continue;
                Matcher sm = Pattern.compile("scid=([0-9a-fA-F]+)").matcher(line);
                String scid = sm.find() ? sm.group(1) : "";
                String pid = line.trim().split("\\s+")[0];
                if (!scid.isEmpty()) running.add(scid);
                if (!RUNNING.contains(scid) && pid.matches("\\d+")) kill.add(pid);
            }
            RUNNING.retainAll(running);
            for (String pid : kill) adb.run("kill " + pid);
            return !kill.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** Stop only this session's server. Other sessions' servers keep running. */
    private void killOwnServer() {
        try {
            String ps = new String(adb.run("ps -A -o PID,ARGS"), "UTF-8");
            for (String line : ps.split("\n")) {
                if (!line.contains("com.genymobile.scrcpy.Server")
                    || !line.contains("scid=" + scidHex)) continue;
                String pid = line.trim().split("\\s+")[0];
                if (pid.matches("\\d+")) adb.run("kill " + pid);
            }
        } catch (Exception ignored) {}
    }

    /** True only for the call that did the cleanup. */
    private boolean cleanup() {
        if (!cleaned.compareAndSet(false, true)) return false;
        stopped = true;
        RUNNING.remove(scidHex);
        try { if (videoStream != null) videoStream.close(); } catch (Exception ignored) {}
        try { if (controlStream != null) controlStream.close(); } catch (Exception ignored) {}
        try { if (shell != null) shell.close(); } catch (Exception ignored) {}
        Thread t = new Thread(this::killOwnServer, "scrcpy-kill");
        t.setDaemon(true);
        t.start();
        return true;
    }

    /** Only the first path to finish reports through sink.ended(); the rest only
     *  clean up whatever is left. */
    private void onEnded(String reason) {
        if (cleanup()) {
            sink.ended(reason);
        }
    }

    /** Pushes the server, starts it, connects the two sockets. Throws if phone isn't reachable. */
    public void start() throws Exception {
        // Kill screen servers left over from other sessions, and give them a
        // moment to go away before starting this one.
        if (clearLeftovers()) Thread.sleep(400);
        RUNNING.add(scidHex);
        try {
            startInner();
        } catch (Exception e) {
            cleanup();
            throw e;
        }
    }

    private void startInner() throws Exception {
        pushServer();

        StringBuilder args = new StringBuilder();
        args.append("CLASSPATH=").append(serverPath())
            .append(" app_process / com.genymobile.scrcpy.Server ").append(version);
        for (String a : extraArgs) args.append(' ').append(a);

        shell = adb.open("shell:" + args);

        // Pass the server's output on to the log, and end the session when the
        // shell closes.
        Thread logT = new Thread(() -> {
            try {
                InputStream in = shell.openInputStream();
                byte[] b = new byte[2048];
                int n;
                while ((n = in.read(b)) > 0) sink.log(new String(b, 0, n));
            } catch (Exception ignored) {
            } finally {
                onEnded("The phone closed the screen session");
            }
        }, "scrcpy-log");
        logT.setDaemon(true);
        logT.start();

        final String endpoint = "localabstract:scrcpy_" + scidHex;

        // First connection: the video stream, second: the control channel.
        videoStream = connectWithRetry(endpoint);
        if (videoStream == null) throw new Exception("The phone did not open the screen stream");
        InputStream video = videoStream.openInputStream();
        // The server sends one byte first; end of stream here means it quit.
        if (video.read() < 0) throw new Exception("The screen stream closed at once");

        controlStream = connectWithRetry(endpoint);
        if (controlStream == null) throw new Exception("The phone did not open the control channel");
        controlOut = controlStream.openOutputStream();

        Thread videoPump = new Thread(() -> pump(video, true), "scrcpy-video");
        Thread controlPump = new Thread(() -> {
            try { pump(controlStream.openInputStream(), false); } catch (Exception ignored) {}
        }, "scrcpy-control");
        videoPump.setDaemon(true);
        controlPump.setDaemon(true);
        videoPump.start();
        controlPump.start();
    }

    private AdbStream connectWithRetry(String endpoint) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !stopped) {
            try {
                return adb.open(endpoint);
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
        return null;
    }

    private void pump(InputStream in, boolean isVideo) {
        try {
            if (isVideo) pumpVideo(in);
            else {
                // Device messages are passed on as they arrive.
                byte[] b = new byte[65536];
                int n;
                while ((n = in.read(b)) > 0) sink.controlFromDevice(b, n);
            }
        } catch (Exception e) {
            if (isVideo && !stopped) Log.w("SablePhone", "video stream: " + e);
        } finally {
            // Either connection closing ends the session.
            onEnded(isVideo ? "Video connection closed" : "Control connection closed");
        }
    }

    /** Skip stale video once so that the next keyframe comes first. */
    private volatile boolean skipRequested;
    public void skipToKey() { skipRequested = true; }

    /**
     * Forwards the video packets, parsing their headers. If the upload falls
     * behind, plain frames are dropped until the next full frame arrives, which
     * removes the building delay without having to drop the whole stream.
     */
    private void pumpVideo(InputStream in) throws Exception {
        byte[] meta = new byte[68];
        readFully(in, meta, 68);
        sink.video(meta, 68);

        byte[] hdr = new byte[12];
        byte[] buf = new byte[256 * 1024];
        boolean catchingUp = false;
        long lastTick = 0;

        while (true) {
            readFully(in, hdr, 12);
            int flags = hdr[0] & 0xff;
            if ((flags & 0x80) != 0) {            // Header-only packet: always forward.
                sink.video(hdr, 12);
                continue;
            }
            boolean keyFrame = (flags & 0x40) != 0;
            boolean keySync  = (flags & 0x20) != 0;
            int len = ((hdr[8] & 0xff) << 24) | ((hdr[9] & 0xff) << 16)
                    | ((hdr[10] & 0xff) << 8) | (hdr[11] & 0xff);
            if (len < 0 || len > 64 * 1024 * 1024) throw new Exception("bad video packet");

            if (buf.length < 12 + len) buf = new byte[12 + len + 65536];
            System.arraycopy(hdr, 0, buf, 0, 12);
            readFully(in, buf, 12, len);

            if (!keyFrame && !keySync) {
                // Picture data. Start skipping if told to, or if a long queue has
                // built up, so video catches up instead of falling further behind.
                if (!catchingUp && (skipRequested || sink.backlog() > SKIP_BACKLOG)) {
                    catchingUp = true;
                    Log.i("SablePhone", "upload slower than the picture: skipping to the next full frame");
                }
                if (catchingUp) {
                    long now = System.currentTimeMillis();
                    if (now - lastTick > 1000) {
                        writeControl(new byte[]{17});   // Ask the server for a fresh full frame.
                        lastTick = now;
                    }
                    continue;                       // Stale frame: don't forward it.
                }
            } else if (keySync) {
                catchingUp = false;
                skipRequested = false;
            }

            sink.video(buf, 12 + len);
        }
    }

    /** How much unsent video data is tolerated before frames are skipped (192 KiB). */
    private static final long SKIP_BACKLOG = 192 * 1024;

    private static void readFully(InputStream in, byte[] buf, int len) throws Exception {
        readFully(in, buf, 0, len);
    }

    private static void readFully(InputStream in, byte[] buf, int off, int len) throws Exception {
        int done = 0;
        while (done < len) {
            int n = in.read(buf, off + done, len - done);
            if (n < 0) throw new Exception("stream closed");
            done += n;
        }
    }

    /** Sends raw bytes to the phone on the control channel. */
    public synchronized void writeControl(byte[] bytes) {
        try {
            if (controlOut != null) { controlOut.write(bytes); controlOut.flush(); }
        } catch (Exception ignored) {}
    }

    private void pushServer() throws Exception {
        byte[] server;
        try (InputStream a = ctx.getAssets().open("scrcpy-server")) { server = AdbLink.readAll(a); }

        // Write the jar through the exec service: head copies exactly the sent bytes to the file.
        AdbStream push = adb.open("exec:head -c " + server.length + " > " + serverPath());
        try {
            OutputStream o = push.openOutputStream();
            o.write(server);
            o.flush();

            // Wait until the phone has written the whole jar before the server is
            // started, but not longer than the timeout.
            adb.withTimeout(() -> AdbLink.readAll(push.openInputStream()), 20000, "sending the screen server");
        } finally {
            try { push.close(); } catch (Exception ignored) {}
        }
    }

    public void stop() { cleanup(); }
}
