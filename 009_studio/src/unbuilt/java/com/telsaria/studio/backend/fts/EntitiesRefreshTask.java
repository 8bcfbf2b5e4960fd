package com.telsaria.studio.backend.fts;

import com.telsaria.studio.common.model.FtsConfig;

class EntitiesRefreshTask implements Runnable {
    final FtsConfig[] configs;
    final FtsManager manager;

    EntitiesRefreshTask(FtsManager manager, FtsConfig[] configs) {
        this.manager = manager;
        this.configs = configs;
    }

    @Override
    public void run() {
        configs[0] = manager.createConfig(manager.project.getEntities());
        manager.configHolder.setFtsConfig(configs[0]);
    }
}
