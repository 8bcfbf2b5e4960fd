/*
 * Runnable that asks owner.create for a config built from owner.project's entities, stores it in
 * results[0] for the caller to read once run returns, and hands the same config to
 * owner.core.setFtsConfig.
 */
package com.telsaria.studio.backend.fts;

import com.telsaria.studio.common.model.FtsConfig;

class ConfigBuildTask implements Runnable {

    final FtsConfig[] results;

    final FtsConfigLoader owner;

    ConfigBuildTask(final FtsConfigLoader owner, final FtsConfig[] results) {
        this.owner = owner;
        this.results = results;
    }
    @Override
    public void run() {
        results[0] = owner.create(owner.project.getEntities());
        owner.core.setFtsConfig(results[0]);
    }
}
