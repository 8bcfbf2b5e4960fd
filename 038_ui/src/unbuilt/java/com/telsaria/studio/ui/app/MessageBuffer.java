/*
 * Keeps up to 500 console lines in memory as the panel's default message source. Writers add lines
 * under the app's UI lock, set the dirty flag and call the console's refresh. takeMessages clears
 * the flag and returns the live list, not a copy.
 */
package com.telsaria.studio.ui.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

class MessageBuffer implements MessageSource {

    /**
     * Once the buffer is full, the oldest line is dropped for each new one.
     */
    private static final int MAX_MESSAGES = 500;

    final ConsolePanel panel;
    private ConsolePanel console;
    private SimpleDateFormat timeFormat;

    protected LinkedList<LogMessage> messages;

    private boolean dirty;

    MessageBuffer(ConsolePanel panel, ConsolePanel console) {
        this.panel = panel;
        // The prefix that addMessage adds, as in "[14:03:07.250] Build started"; the first form in
        // the panel's timestamp pattern matches it.
        this.timeFormat = new SimpleDateFormat("[HH:mm:ss.SSS] ");
        this.messages = new LinkedList<>();
        this.dirty = false;
        this.console = console;
    }

    @Override
    public void clear() {
        panel.app.accessSynchronously(() -> {
            messages.clear();
            dirty = true;
        });
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public List<LogMessage> takeMessages() {
        return (List<LogMessage>) panel.sync.execute(() -> {
            dirty = false;
            return messages;
        });
    }

    public void addLines(String[] lines) {
        panel.app.accessSynchronously(() -> {
            // Trims a list that is already too long before adding, then keeps the size at 500
            // after each added line.
            while (messages.size() > MAX_MESSAGES) {
                messages.removeFirst();
            }
            for (String originalLine : lines) {
                // Lines are escaped here and stored in HTML format, so the panel shows them as
                // literal text.
                String line = StringEscapeUtils.escapeHtml(originalLine);
                messages.add(new LogMessage(line));
                if (messages.size() > MAX_MESSAGES) {
                    messages.removeFirst();
                }
            }
            dirty = true;
            console.refresh(false);
        });
    }

    public void addMessage(String message, boolean keepAsHtml) {
        panel.app.accessSynchronously(() -> {
            final String timestamp = timeFormat.format(new Date());
            // With keepAsHtml the text is stored unescaped; the time prefix is added in both
            // cases.
            LogMessage e = (keepAsHtml) ? new LogMessage(timestamp + message, LineFormat.HTML)
                    : new LogMessage(timestamp + StringEscapeUtils.escapeHtml(message));
            this.messages.add(e);
            while (this.messages.size() > MAX_MESSAGES) {
                this.messages.removeFirst();
            }
            dirty = true;
            console.refresh(false);
        });
    }
}
