/*
 * Callback that, when run, calls runScriptAction(false) on the page it reaches through its
 * listener.
 */
package com.telsaria.studio.ui.generatemodel;

class RunScriptTask implements Runnable {
    final RunScriptListener listener;

    RunScriptTask(RunScriptListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.page.runScriptAction(false);
    }
}
