// Replacement for libadb-android's AdbMdns, which no registry here serves. It speaks a plain
// stand-in of mDNS to the phone stand-in (stubs/phone/adbd): the service type in a UDP datagram to
// 127.0.0.1:5353, answered with the service's port.
package io.github.muntashirakon.adb.android;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class AdbMdns {
    public interface OnAdbDaemonDiscoveredListener {
        void onPortChanged(InetAddress host, int port);
    }

    private final String serviceType;
    private final OnAdbDaemonDiscoveredListener listener;
    private volatile boolean running;

    public AdbMdns(Context ctx, String serviceType, OnAdbDaemonDiscoveredListener listener) {
        this.serviceType = serviceType;
        this.listener = listener;
    }

    /** Asks every half second until stop(), and reports each answer. */
    public void start() {
        running = true;
        Thread t = new Thread(() -> {
            byte[] ask = serviceType.getBytes(StandardCharsets.US_ASCII);
            try (DatagramSocket s = new DatagramSocket()) {
                s.setSoTimeout(500);
                while (running) {
                    s.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), 5353));
                    DatagramPacket answer = new DatagramPacket(new byte[64], 64);
                    try {
                        s.receive(answer);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    String port = new String(answer.getData(), 0, answer.getLength(),
                            StandardCharsets.US_ASCII).trim();
                    if (running) listener.onPortChanged(answer.getAddress(), Integer.parseInt(port));
                    Thread.sleep(500);
                }
            } catch (IOException | InterruptedException | NumberFormatException ignored) {
            }
        }, "adb-mdns");
        t.setDaemon(true);
        t.start();
    }

    public void stop() { running = false; }
}
