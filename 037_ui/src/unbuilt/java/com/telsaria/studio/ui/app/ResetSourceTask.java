package com.telsaria.studio.ui.app;

/**
 * Empties the current source and forces a redraw, run under the UI lock by reloadLog.
 */
class ResetSourceTask implements Runnable {
    final ConsolePanel console;

    ResetSourceTask(final ConsolePanel console) {
        this.console = console;
    }

    @Override
    public void run() {
        this.console.source.reset();
        this.console.refreshLog(true);
        // Clearing the flag after the forced redraw cancels the scroll that the redraw just
        // requested.
        this.console.scrollPending = false;
    }
}
