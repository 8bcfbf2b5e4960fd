/*
 * Runnable whose run simply calls owner.load(), so a reload can be passed to a lock runner.
 */
package com.telsaria.studio.backend.fts;

class ConfigReloadTask implements Runnable {

    final FtsConfigLoader owner;

    ConfigReloadTask(final FtsConfigLoader owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        owner.load();
    }
}
