package com.telsaria.studio.backend.fts;

import com.telsaria.studio.common.model.ModelSource;

/**
 * Builds the default config from all project entities, makes it current and hands it back through
 * results[0].
 */
class ConfigBuildTask implements Runnable {

    final ModelSource[] results;

    final FtsConfigService owner;

    ConfigBuildTask(final FtsConfigService outer, final ModelSource[] p0) {
        owner = outer;
        results = p0;
    }
    @Override
    public void run() {
        results[0] = owner.buildFtsConfig(owner.project.getEntities());
        owner.ftsSettings.setFtsConfig(results[0]);
    }
}
