/*
 * Callback that, when run, calls runAllScriptsAction(false) on the page it reaches through the
 * listener that created it.
 */
package com.telsaria.studio.ui.generatemodel;

class RunAllScriptsTask implements Runnable {

    final RunAllScriptsListener listener;

    RunAllScriptsTask(RunAllScriptsListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.page.runAllScriptsAction(false);
    }
}
