// Replacement for libadb-android's AdbStream, which no registry here serves: one ADB stream,
// handed on to dadb's stream (okio source and sink).
package io.github.muntashirakon.adb;

import java.io.InputStream;
import java.io.OutputStream;

public class AdbStream {
    private final dadb.AdbStream stream;

    AdbStream(dadb.AdbStream stream) { this.stream = stream; }

    public InputStream openInputStream() { return stream.getSource().inputStream(); }

    public OutputStream openOutputStream() { return stream.getSink().outputStream(); }

    public void close() throws Exception { stream.close(); }
}
