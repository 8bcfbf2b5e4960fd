/*
 * Holds the lines of the log file that LogReader watches and serves them as the console's source.
 * Each setLines call replaces the whole list and escapes every line. When notifyOnChange is set
 * the panel refreshes under the UI lock; otherwise the lines wait until the next isDirty check.
 */
package com.telsaria.studio.ui.app;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;

import com.telsaria.studio.backend.logs.LogListener;

class TomcatLogSource implements LogListener, MessageSource {

    private ConsolePanel console;
    private List<LogMessage> messages = Collections.emptyList();
    private boolean pending = false;
    /**
     * Follows the console's auto-refresh check box, which starts checked.
     */
    private boolean notifyOnChange = true;

    TomcatLogSource(ConsolePanel console) {
        this.console = console;
    }

    public void setNotifyOnChange(boolean state) {
        notifyOnChange = state;
    }

    @Override
    public void clear() {
        messages = Collections.emptyList();
        pending = true;
    }

    @Override
    public boolean isDirty() {
        return pending;
    }

    @Override
    public List<LogMessage> takeMessages() {
        pending = false;
        return messages;
    }

    public void setLines(List<String> lines) {
        messages = lines.stream().map(line -> new LogMessage(StringEscapeUtils.escapeHtml(line)))
                .collect(Collectors.toList());
        pending = true;
        if (notifyOnChange) {
            console.app.accessSynchronously(() -> console.refresh(false));
        }
    }

    public void setFileNotFound(Path path) {
        // A missing file replaces the content with one localized message that names the path.
        messages = Collections.singletonList(
                new LogMessage(console.messageBundle.formatMessage("ConsolePanel.tomcat.notFound", new Object[]{path})));
        pending = true;
        if (notifyOnChange) {
            console.app.accessSynchronously(() -> console.refresh(false));
        }
    }

}
