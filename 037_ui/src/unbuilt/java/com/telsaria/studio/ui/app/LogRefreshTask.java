/*
 * Rebuilds the console label's HTML from the current source while the UI lock is held. Each line
 * is escaped and its spaces are made non-breaking. The timestamp is wrapped only for the in-memory
 * buffer or when LogService enables highlighting. The first matching level is wrapped in a span,
 * and a line break is added. Afterwards scrollPending is set, so the timer scrolls to the new end.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.LogLevel;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

class LogRefreshTask implements Runnable {
    final boolean force;
    final ConsolePanel console;

    LogRefreshTask(final ConsolePanel console, final boolean force) {
        this.console = console;
        this.force = force;
    }

    @Override
    public void run() {
        // force skips the isUpdated check; setSource and ResetSourceTask rely on it to draw a
        // source that has no pending change.
        if ((this.force) || (this.console.source.isUpdated())) {
            List lines = this.console.source.getLines();
            // When the last line is unchanged, the label and the scroll state are left as they
            // are.
            if (this.console.hasNewLine(lines)) {
                StringBuilder stringBuilder = new StringBuilder();

                for (String line : (List<String>) lines) {
                    // Spaces become &nbsp; before highlighting, which is why level texts like
                    // "BUILD&nbsp;FAILED" match.
                    String source = StringUtils.replace(StringEscapeUtils.escapeHtml(line), " ", "&nbsp;");

                    boolean levelAdded = false;
                    // The in-memory buffer always gets timestamp highlighting, while file sources
                    // get it only when the service enables it. Level highlighting below applies
                    // either way.
                    if (((this.console.source instanceof ConsoleLogSource)) || (this.console.logService.isHighlightingEnabled())) {
                        source = this.console.highlightTimestamps(source);
                    }
                    // The first matching level wins, so LOG_LEVELS order decides. A line
                    // containing both INFO and ERROR gets only INFO styled.
                    for (LogLevel logLevel : ConsolePanel.LOG_LEVELS) {
                        if (this.console.appendLevelHighlight(stringBuilder, source, logLevel)) {
                            levelAdded = true;
                            break;
                        }
                    }
                    if (!levelAdded) {
                        stringBuilder.append(source);
                    }
                    // The check looks at the end of the builder, so a line whose text ends in a
                    // carriage return or newline gets no added break.
                    if ((stringBuilder.length() != 0) &&
                            (stringBuilder.charAt(stringBuilder.length() - 1) != '\r') &&
                            (stringBuilder.charAt(stringBuilder.length() - 1) != '\n')) {
                        stringBuilder.append("<br/>");
                    }
                }
                this.console.contentLabel.setValue(stringBuilder.toString());

                // The scroll itself happens on the timer's next tick, within about a second.
                this.console.scrollPending = true;
            }
        }
    }
}
