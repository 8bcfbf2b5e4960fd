/*
 * Adds one line to the console buffer with the source's "[HH:mm:ss.SSS] " prefix. The line is
 * escaped unless it is already HTML; the buffer is trimmed to its newest 500 lines and a redraw is
 * requested.
 */
package com.telsaria.studio.ui.app;

import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

class AddLineTask implements Runnable {
    final boolean html;
    final String text;
    final ConsoleLogSource source;

    AddLineTask(final ConsoleLogSource source, final boolean html, final String text) {
        this.source = source;
        this.html = html;
        this.text = text;
    }

    @Override
    public void run() {
        // Only the message is escaped, never the timestamp prefix. HTML text such as formatted
        // exceptions is stored as given.
        this.source.lines.add(this.source.dateFormat.format(new Date()) + (this.html ? this.text : StringEscapeUtils.escapeHtml(this.text)));

        while (this.source.lines.size() > 500) {
            this.source.lines.removeFirst();
        }
        // Setting the flag before refreshLog(false) is what lets that redraw go ahead.
        this.source.updated = true;

        this.source.refreshedConsole.refreshLog(false);
    }
}
