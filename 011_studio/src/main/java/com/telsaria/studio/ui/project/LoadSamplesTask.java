package com.telsaria.studio.ui.project;

class LoadSamplesTask implements Runnable {
    final LoadSamplesListener listener;

    LoadSamplesTask(LoadSamplesListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The screen reads the sample list before it shows it.
        listener.screen.showSamples();
    }
}
