package com.telsaria.studio.backend.fts;

class ConfigLoadTask implements Runnable {
    final FtsManager manager;

    ConfigLoadTask(FtsManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.loadConfig();
    }
}
