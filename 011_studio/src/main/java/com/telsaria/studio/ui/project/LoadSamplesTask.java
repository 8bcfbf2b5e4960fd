package com.telsaria.studio.ui.project;

class LoadSamplesTask implements Runnable {
    final LoadSamplesListener listener;

    LoadSamplesTask(LoadSamplesListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The loader is filled before its window is shown.
        listener.screen.showSamples();
    }
}
