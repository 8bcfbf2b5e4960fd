/*
 * Task, run under the UI lock, that refreshes the owning ConsolePanel's console after
 * showTomcatNotFound.
 */
package com.telsaria.studio.ui.app;

class ConsoleTomcatUpdate implements Runnable {

    final ConsoleBuffer buffer;

    ConsoleTomcatUpdate(ConsoleBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void run() {
        ConsolePanel.updateConsole(buffer.owner, false);
    }
}
