/*
 * Scrolls the console content label into view, run through ConsolePanel.scrollToEnd() while the UI
 * lock is held.
 */
package com.telsaria.studio.ui.app;

class ScrollToEndTask implements Runnable {
    final ConsolePanel console;

    ScrollToEndTask(final ConsolePanel console) {
        this.console = console;
    }

    @Override
    public void run() {
        // The scroll is issued only when the label is attached to that same UI; a detached label
        // returns null from getUI() and is skipped.
        if (this.console.app == this.console.label.getUI()) {
            this.console.app.scrollIntoView(this.console.label);
        }
    }
}
