/*
 * Deferred step built by CreateSampleListener; running it calls execute on the screen's handler.
 */
package com.telsaria.studio.ui.project;

class CreateSampleTask implements Runnable {
    final CreateSampleListener listener;

    CreateSampleTask(CreateSampleListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.screen.handler.execute();
    }
}
