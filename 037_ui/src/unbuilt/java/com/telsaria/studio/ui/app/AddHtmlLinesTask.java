/*
 * Appends a batch of raw text lines to the in-memory console buffer, HTML-escaping each one and
 * keeping only the newest 500. It then marks the source as updated and asks the console to redraw.
 */
package com.telsaria.studio.ui.app;

import org.apache.commons.lang.StringEscapeUtils;

class AddHtmlLinesTask implements Runnable {
    final String[] lines;
    final ConsoleLogSource source;

    AddHtmlLinesTask(final ConsoleLogSource source, final String[] lines) {
        this.source = source;
        this.lines = lines;
    }

    @Override
    public void run() {
        // Trimming before the loop and after each add keeps the buffer at 500 or fewer. For
        // example, 498 stored lines plus 5 new ones leave 500: the three oldest are dropped.
        while (this.source.lines.size() > 500) {
            this.source.lines.removeFirst();
        }
        for (String line : this.lines) {
            this.source.lines.add(StringEscapeUtils.escapeHtml(line));

            if (this.source.lines.size() > 500) {
                this.source.lines.removeFirst();
            }
        }
        // refreshLog(false) redraws only because updated is now true.
        this.source.updated = true;

        this.source.refreshedConsole.refreshLog(false);
    }
}
