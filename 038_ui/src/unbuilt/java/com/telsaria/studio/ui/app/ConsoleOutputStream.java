/*
 * Collects bytes written to the console's stream and, on flush, hands them to the panel's message
 * buffer as lines. Bytes are decoded with the platform default charset, and a flush that finds no
 * newline keeps the text buffered for the next flush.
 */
package com.telsaria.studio.ui.app;

import java.io.OutputStream;

class ConsoleOutputStream extends OutputStream {

    final ConsolePanel panel;

    ConsoleOutputStream(ConsolePanel panel) {
        this.panel = panel;
    }

    private StringBuffer buffer = new StringBuffer();

    @Override
    public void write(int b) {
        byte[] barr = new byte[1];
        barr[0] = (byte) b;
        write(barr, 0, 1);
    }

    @Override
    public void write(byte[] b, int offs, int len) {
        String text = new String(b, offs, len);
        buffer.append(text);
    }

    @Override
    public void flush() {
        if (buffer.length() == 0) {
            return;
        }
        String msg = buffer.toString();
        if (msg.contains("\n")) {
            panel.logger.debug(msg);
            // Text after the last newline also becomes its own line: "a\nb" yields the lines "a"
            // and "b", and the buffer is then emptied.
            String[] lines = msg.split("\n");
            panel.messages.addLines(lines);
            buffer.delete(0, buffer.length());
        }
    }
}
