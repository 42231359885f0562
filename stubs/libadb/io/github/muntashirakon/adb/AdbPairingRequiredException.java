// Replacement for libadb-android's class of the same name, which no registry here serves.
package io.github.muntashirakon.adb;

/** The phone refused this app's certificate: it must be paired first. */
public class AdbPairingRequiredException extends Exception {
    public AdbPairingRequiredException() { super("pairing required"); }
}
