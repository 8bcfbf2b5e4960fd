package com.telsaria.studio.ui.app;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * In-memory log source behind the console's messages view. Writers queue tasks that change the
 * line list while the UI lock is held through accessSynchronously. Readers fetch a copy through
 * the backend executor, and the updated flag tells LogRefreshTask whether a redraw is needed.
 */
class ConsoleLogSource implements LogSource {
    private static final int MAX_LINES = 500;
    ConsolePanel refreshedConsole;
    SimpleDateFormat dateFormat;
    protected LinkedList<String> lines;
    /**
     * Set by the add tasks and read by isUpdated(); LogRefreshTask skips unforced redraws while it
     * is false.
     */
    boolean updated;
    final ConsolePanel console;

    ConsoleLogSource(final ConsolePanel console, final ConsolePanel refreshedConsole) {
        this.console = console;
        this.dateFormat = new SimpleDateFormat("[HH:mm:ss.SSS] ");
        this.lines = new LinkedList();
        this.updated = false;

        // refreshedConsole is the panel that the add tasks ask to redraw; ConsolePanel passes
        // itself for both arguments.
        this.refreshedConsole = refreshedConsole;
    }

    @Override
    public void reset() {
        this.console.ui.accessSynchronously(new ResetLinesTask(this));
    }

    @Override
    public boolean isUpdated() {
        return this.updated;
    }

    @Override
    public List<String> getLines() {
        // Lines are read through the backend executor via GetLinesTask rather than touching the
        // list directly.
        return (List) this.console.backendExecutor.execute(new GetLinesTask(this));
    }

    public void addHtmlLines(String[] lines) {
        this.console.ui.accessSynchronously(new AddHtmlLinesTask(this, lines));
    }

    public void addLine(String line, boolean isHtml) {
        this.console.ui.accessSynchronously(new AddLineTask(this, isHtml, line));
    }
}
