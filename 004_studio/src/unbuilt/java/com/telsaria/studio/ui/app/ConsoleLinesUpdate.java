/*
 * Task, run under the UI lock, that refreshes the owning ConsolePanel's console after setLines.
 */
package com.telsaria.studio.ui.app;

class ConsoleLinesUpdate implements Runnable {

    final ConsoleBuffer buffer;

    ConsoleLinesUpdate(ConsoleBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void run() {
        ConsolePanel.updateConsole(buffer.owner, false);
    }
}
