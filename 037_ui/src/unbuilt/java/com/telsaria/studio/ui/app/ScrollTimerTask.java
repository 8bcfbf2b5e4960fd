package com.telsaria.studio.ui.app;

import java.util.TimerTask;

/**
 * Timer job run every second by ConsolePanel. It scrolls to the end once after each redraw that
 * set scrollPending, then clears the flag.
 */
class ScrollTimerTask extends TimerTask {
    final ConsolePanel console;

    ScrollTimerTask(final ConsolePanel console) {
        this.console = console;
    }

    @Override
    public void run() {
        if (this.console.scrollPending) {
            this.console.scrollToEnd();
            this.console.scrollPending = false;
        }
    }
}
