package com.telsaria.studio.backend.fts;

import com.telsaria.studio.common.model.FtsConfig;

/**
 * Builds the default config from all project entities, makes it current and hands it back through
 * results[0].
 */
class ConfigBuildTask implements Runnable {

    final FtsConfig[] results;

    final FtsConfigLoader owner;

    ConfigBuildTask(final FtsConfigLoader outer, final FtsConfig[] p0) {
        owner = outer;
        results = p0;
    }
    @Override
    public void run() {
        results[0] = owner.create(owner.project.getEntities());
        owner.core.setFtsConfig(results[0]);
    }
}
