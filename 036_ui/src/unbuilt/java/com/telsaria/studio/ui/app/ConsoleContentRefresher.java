/*
 * Rebuilds the console's HTML from its current log source and stores it in the content label. It
 * works only when forced or when the source reports updates, and only if ConsolePanel.hasNewLines
 * accepts the list. Each line is HTML-escaped, has its spaces turned into &nbsp;, has its first
 * timestamp wrapped, then has the first matching level key wrapped.
 */
package com.telsaria.studio.ui.app;

import java.util.List;

import com.telsaria.studio.common.PropertyFile;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

class ConsoleContentRefresher implements Runnable {

    final boolean forced;
    final ConsolePanel console;

    ConsoleContentRefresher(ConsolePanel console, boolean forced) {
        this.console = console;
        this.forced = forced;
    }

    @Override
    public void run() {
        if (forced || console.logSource.hasUpdates()) {
            List<String> lines = console.logSource.getLines();
            if (console.hasNewLines(lines)) {
                StringBuilder contentBuilder = new StringBuilder();
                for (String line : lines) {
                    line = StringEscapeUtils.escapeHtml(line);
                    // Spaces are replaced before marking, because timestamp patterns and
                    // multi-word level keys match on &nbsp;.
                    line = StringUtils.replace(line, " ", "&nbsp;");
                    boolean levelAppended = false;

                    line = console.markTimestamps(line);

                    for (PropertyFile<String, String> level : ConsolePanel.LOG_LEVELS) {
                        if (console.appendLevelSpan(contentBuilder, line, level)) {
                            levelAppended = true;
                            break;
                        }
                    }
                    if (!levelAppended) {
                        contentBuilder.append(line);
                    }

                    // A break is added unless the builder already ends with CR or LF, so a line
                    // that ends in its own newline gets no extra break; an empty first line adds
                    // nothing.
                    if (contentBuilder.length() != 0) {
                        char lastChar = contentBuilder.charAt(contentBuilder.length() - 1);
                        if (lastChar != '\r' && lastChar != '\n') {
                            contentBuilder.append("<br/>");
                        }
                    }
                }
                console.contentLabel.setValue(contentBuilder.toString());
                // Set after the label has its new value; the flag is volatile on the panel so
                // other threads see the write.
                console.contentDirty = true;
            }
        }
    }
}
