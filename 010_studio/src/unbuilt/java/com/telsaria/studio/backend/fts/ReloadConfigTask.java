package com.telsaria.studio.backend.fts;

/**
 * Reloads the FTS config; onFileChanged runs it under the app lock.
 */
class ReloadConfigTask implements Runnable {
    final FtsConfigService service;

    ReloadConfigTask(FtsConfigService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.loadConfig();
    }
}
