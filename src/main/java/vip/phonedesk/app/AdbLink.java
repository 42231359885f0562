package vip.phonedesk.app;

import android.content.Context;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;
import io.github.muntashirakon.adb.AdbPairingRequiredException;
import io.github.muntashirakon.adb.AdbStream;
import io.github.muntashirakon.adb.android.AdbMdns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class AdbLink {
    /**
     * Cached pool, so each timed call gets its own thread; the threads are daemons, so a hung ADB
     * call does not hold the JVM open.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "adb-call");
        t.setDaemon(true);
        return t;
    });

    private final Context ctx;
    private final Log log;

    public interface Log {
        void line(String s);
    }

    /** Thrown when the phone must be paired before it can be used. */
    public static class NeedsPairing extends Exception {
        NeedsPairing() { super("This phone is not paired with SablePhone yet."); }
    }

    public AdbLink(Context ctx, Log log) {
        // Keeps the application context, so holding this object does not pin an Activity.
        this.ctx = ctx.getApplicationContext();
        this.log = log;
    }

    private void log(String s) {
        if (log != null) log.line(s);
    }

    // ----------------------------------------------------------- pairing --

    /**
     * Pairs this phone with Wireless debugging using the 6-digit code the user
     * typed on the phone.
     */
    public void pair(String code) throws Exception {
        // Waits up to 10 s for mDNS to report the pairing service; -1 means nothing was seen.
        int port = findPort("adb-tls-pairing", 10000);
        if (port <= 0) {
            throw new Exception("No pairing box found. On the Wireless debugging screen "
                + "tap \"Pair device with pairing code\", keep it open, then type the "
                + "code in the SablePhone notification.");
        }
        log("pairing on port " + port);
        if (!AdbManager.getInstance(ctx).pair("127.0.0.1", port, code)) {
            throw new Exception("Pairing failed. Check the 6-digit code.");
        }
        log("paired");
    }

    // -------------------------------------------------------- connection --

    /** Whether an ADB session is already up (no new connection is attempted). */
    public boolean isConnected() {
        try {
            return AdbManager.getInstance(ctx).isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Connects to this phone's own Wireless debugging, falling back to the
     * classic port 5555.
     */
    public synchronized void connect() throws Exception {
        boolean keptOn = DebugSwitch.ensureOn(ctx);
        AbsAdbConnectionManager mgr = AdbManager.getInstance(ctx);
        // Returns early so repeated calls reuse a live session; synchronized keeps two threads
        // from connecting at the same time.
        if (mgr.isConnected()) return;

        try {
            // Waits 15 s when DebugSwitch.ensureOn returned true, 8 s otherwise. A
            // pairing-required error aborts at once with NeedsPairing; any other exception or a
            // false result falls through to port 5555.
            if (mgr.connectTls(ctx, keptOn ? 15000L : 8000L)) {
                log("connected to Wireless debugging");
                return;
            }
        } catch (AdbPairingRequiredException e) {
            throw new NeedsPairing();
        } catch (Exception ignored) {
        }

        try {
            if (mgr.connect("127.0.0.1", 5555)) {
                log("connected on port 5555");
                return;
            }
        } catch (AdbPairingRequiredException e) {
            throw new NeedsPairing();
        } catch (Exception ignored) {
        }

        throw new Exception("Wireless debugging is off.");
    }

    // ------------------------------------------------------------- calls --

    /** Runs a short blocking call; if it hangs past {@code ms}, resets the link. */
    <T> T withTimeout(Callable<T> call, long ms, String what) throws Exception {
        // The caller blocks while the call runs on POOL. A timeout interrupts the call, drops the
        // session through disconnect and throws. An ExecutionException is unwrapped to its
        // Exception cause; an Error cause leaves the wrapper as it is.
        Future<T> f = POOL.submit(call);
        try {
            return f.get(ms, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            f.cancel(true);
            log(what + " did not answer, resetting the debugging link");
            disconnect();
            throw new Exception("The phone's debugging link stopped answering. " +
                "SablePhone is reconnecting it.");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw e;
        }
    }

    public void disconnect() {
        // The library disconnect also runs on the pool, so a stuck close blocks the caller for at
        // most 3 s; any failure or timeout is swallowed.
        Future<?> f = POOL.submit(() -> {
            try { AdbManager.getInstance(ctx).disconnect(); } catch (Exception ignored) {}
        });
        try { f.get(3, TimeUnit.SECONDS); } catch (Exception e) { f.cancel(true); }
    }

    // ----------------------------------------------------------- streams --

    public AdbStream open(String destination) throws Exception {
        // Opening is capped at 10 s; the destination goes to ADB as given, e.g. "exec:echo ok"
        // from run().
        return withTimeout(() -> AdbManager.getInstance(ctx).openStream(destination),
                           10000, "opening a stream");
    }

    /** Runs a one-shot shell command and returns its output. */
    public byte[] run(String cmd) throws Exception {
        AdbStream s = open("exec:" + cmd);
        try {
            // Reads until the stream ends, capped at 20 s. readAll swallows read errors, so output
            // cut off partway comes back shorter instead of failing. The stream is closed even
            // after a timeout.
            return withTimeout(() -> readAll(s.openInputStream()), 20000, "a command");
        } finally {
            try { s.close(); } catch (Exception ignored) {}
        }
    }

    /** True if the debugging connection is alive. */
    public boolean ping() {
        try {
            byte[] out = run("echo ok");
            // Only "ok" after trimming counts, which drops echo's trailing newline; any exception
            // means the link is dead.
            return "ok".equals(new String(out, "UTF-8").trim());
        } catch (Exception e) {
            return false;
        }
    }

    // -------------------------------------------------------- discovery --

    private int findPort(String serviceType, int timeoutMs) throws InterruptedException {
        // Starts at -1, so a timeout with no answer returns -1; the callback may run on another
        // thread, hence the atomic holder.
        AtomicReference<Integer> found = new AtomicReference<>(-1);
        Object lock = new Object();
        AdbMdns mdns = new AdbMdns(ctx, serviceType, (host, port) -> {
            if (port > 0) {
                found.set(port);
                synchronized (lock) { lock.notifyAll(); }
            }
        });
        mdns.start();
        synchronized (lock) {
            // Checking before waiting catches a port found before this thread took the lock, whose
            // notify would otherwise be missed and cost the full timeout.
            if (found.get() <= 0) lock.wait(timeoutMs);
        }
        mdns.stop();
        return found.get();
    }

    // ------------------------------------------------------------- util --

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads in 8 KB chunks until the end of the stream; an IOException keeps what was read so
        // far.
        byte[] b = new byte[8192];
        int n;
        try {
            while ((n = in.read(b)) > 0) bos.write(b, 0, n);
        } catch (IOException ignored) {
            // a read error ends the output
        }
        return bos.toByteArray();
    }

    static void copy(InputStream in, OutputStream out) throws Exception {
        // Copies in 16 KB chunks until the input ends; neither stream is flushed or closed here,
        // so the caller owns both.
        byte[] b = new byte[16384];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
    }
}
