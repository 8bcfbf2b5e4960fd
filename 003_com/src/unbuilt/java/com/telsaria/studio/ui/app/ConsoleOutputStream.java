/*
 * The write methods only append to the buffer, decoding bytes with the platform default charset;
 * nothing reaches the panel until flush finds a newline.
 */
package com.telsaria.studio.ui.app;

import java.io.OutputStream;

/**
 * Buffers written text and, on flush, passes the buffered lines to the
 * console panel's logger and model.
 */
class ConsoleOutputStream extends OutputStream {
    final ConsolePanel panel;
    private StringBuffer buffer = new StringBuffer();

    ConsoleOutputStream(ConsolePanel panel) {
        this.panel = panel;
    }

    @Override
    public void write(int b) {
        final byte[] arr = new byte[1];
        arr[0] = (byte) b;
        write(arr, 0, arr.length);
    }

    @Override
    public void write(byte[] bytes, int off, int len) {
        String part = new String(bytes, off, len);
        buffer.append(part);
    }

    @Override
    public void flush() {
        // Without a newline the text is kept for later. Once a newline is present, everything goes
        // out, including any text after the last newline, and the buffer is emptied.
        if (buffer.length() == 0 || !buffer.toString().contains("\n"))
            return;

        String line = buffer.toString();
        panel.logger.debug(line);
        String[] lines = line.split("\n");
        panel.model.appendLines(lines);
        buffer.delete(0, buffer.length());
    }
}
