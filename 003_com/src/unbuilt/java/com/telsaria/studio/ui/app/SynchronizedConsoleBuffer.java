/*
 * Stores console messages for ConsolePanel, capped at 500. Each change runs inside the app's
 * synchronous UI access, then sets the updated flag and notifies consolePanel. Readers poll
 * isUpdated and call drain, which clears the flag.
 */
package com.telsaria.studio.ui.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

class SynchronizedConsoleBuffer implements ConsoleBuffer {
    /**
     * For example, adding 3 lines to a full buffer of 500 drops the 3 oldest messages, so the size
     * stays 500.
     */
    private static final int MAX_MESSAGES = 500;

    final ConsolePanel panel;
    private ConsolePanel consolePanel;
    private SimpleDateFormat timeFormat;
    protected LinkedList<ConsoleMessage> messages;
    private boolean updated;

    SynchronizedConsoleBuffer(ConsolePanel panel, ConsolePanel consolePanel) {
        this.panel = panel;
        // Prefixes entries with a time such as "[14:03:05.120] "; only appendMessage adds it.
        this.timeFormat = new SimpleDateFormat("[HH:mm:ss.SSS] ");
        this.messages = new LinkedList<>();
        this.updated = false;
        this.consolePanel = consolePanel;
    }

    @Override
    public void clear() {
        panel.app.accessSynchronously(() -> {
            messages.clear();
            updated = true;
        });
    }

    @Override
    public boolean isUpdated() {
        return updated;
    }

    @Override
    public List<ConsoleMessage> drain() {
        // Runs through uiAccessor so the flag reset happens under the same access as the writers;
        // it returns the messages list itself.
        return panel.uiAccessor.callSynchronously(() -> {
            updated = false;
            return messages;
        });
    }

    public void appendLines(String[] lines) {
        panel.app.accessSynchronously(() -> {
            // Brings the buffer back to the cap before adding, then removes one old message for
            // each new line beyond it.
            while(messages.size()>MAX_MESSAGES) {
                messages.removeFirst();
            }

            for (String line: lines) {
                messages.add(new ConsoleMessage(StringEscapeUtils.escapeHtml(line)));
                if(messages.size()>MAX_MESSAGES)
                    messages.removeFirst();
            }
            updated = true;

            consolePanel.notifyContentChanged(false);
        });
    }

    public void appendMessage(String message, boolean asHtml) {
        panel.app.accessSynchronously(() -> {
            String timestamp = timeFormat.format(new Date());
            // With asHtml the message is kept as markup; otherwise it is escaped so it is shown as
            // literal text.
            if (asHtml) {
                messages.add(new ConsoleMessage(timestamp + message, ConsolePanel.MessageType.HTML));
            } else {
                messages.add(new ConsoleMessage(timestamp + StringEscapeUtils.escapeHtml(message)));
            }
            while(messages.size()>MAX_MESSAGES)
                messages.removeFirst();
            updated = true;

            consolePanel.notifyContentChanged(false);
        });
    }
}
