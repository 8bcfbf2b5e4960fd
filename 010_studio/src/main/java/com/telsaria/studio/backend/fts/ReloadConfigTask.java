package com.telsaria.studio.backend.fts;

/**
 * Reloads the FTS config; onFileChange runs it under the app lock.
 */
class ReloadConfigTask implements Runnable {
    final FtsConfigLoader service;

    ReloadConfigTask(FtsConfigLoader service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.load();
    }
}
