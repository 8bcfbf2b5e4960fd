/*
 * Captures text written to the stream and forwards it to the console buffer line by line on flush.
 * Bytes are decoded and collected in a StringBuffer; nothing reaches the console until a flush
 * finds at least one newline.
 */
package com.telsaria.studio.ui.app;

import java.io.OutputStream;

class ConsoleOutputStream extends OutputStream {
    private StringBuffer buffer = new StringBuffer();
    final ConsolePanel console;

    ConsoleOutputStream(final ConsolePanel console) {
        this.console = console;
    }

    @Override
    public void write(int b) {
        // Single bytes go through the array path, so both write methods share one buffer. Only the
        // low 8 bits of b are kept.
        byte[] bb = new byte[1];
        bb[0] = (byte) b;
        write(bb, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        String toWrite = new String(b, off, len);
        this.buffer.append(toWrite);
    }

    @Override
    public void flush() {
        // Without a newline the text stays buffered and is sent with a later flush.
        if ((this.buffer.length() == 0) || (!this.buffer.toString().contains("\n"))) {
            return;
        }
        String text = this.buffer.toString();

        this.console.logger.debug(text);

        // split drops trailing empty pieces, so "a\nb\n" becomes ["a", "b"], while "a\nb" also
        // sends "b" even though it has no newline yet.
        String[] strings = text.split("\n");

        this.console.model.addHtmlLines(strings);
        // The buffer is emptied only after the lines are handed over.
        this.buffer.delete(0, this.buffer.length());
    }
}
