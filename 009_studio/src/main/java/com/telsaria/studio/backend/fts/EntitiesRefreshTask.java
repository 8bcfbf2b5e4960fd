/*
 * Runnable that builds a config from the project's entities and passes it to setFtsConfig on the
 * loader's core. It also puts the config in slot 0 of an array the caller supplies, so the caller
 * can read the result after run returns.
 */
package com.telsaria.studio.backend.fts;

import com.telsaria.studio.common.model.FtsConfig;

class EntitiesRefreshTask implements Runnable {
    final FtsConfig[] configs;
    final FtsConfigLoader manager;

    EntitiesRefreshTask(FtsConfigLoader manager, FtsConfig[] configs) {
        this.manager = manager;
        this.configs = configs;
    }

    @Override
    public void run() {
        configs[0] = manager.create(manager.project.getEntities());
        manager.core.setFtsConfig(configs[0]);
    }
}
