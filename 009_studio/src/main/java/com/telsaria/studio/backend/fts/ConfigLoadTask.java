/*
 * Runnable that defers a call to the given loader's load method until it is run.
 */
package com.telsaria.studio.backend.fts;

class ConfigLoadTask implements Runnable {
    final FtsConfigLoader manager;

    ConfigLoadTask(FtsConfigLoader manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.load();
    }
}
