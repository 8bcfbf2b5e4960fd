package com.telsaria.studio.backend.fts;

/**
 * Reloads the FTS config from disk when run under the app lock.
 */
class ConfigReloadTask implements Runnable {

    final FtsConfigService owner;

    ConfigReloadTask(final FtsConfigService outer) {
        owner = outer;
    }
    @Override
    public void run() {
        owner.loadFtsConfig();
    }
}
