/*
 * Builds a config from the project's entities, hands it back through slot zero of the caller's
 * array, and installs it on the core module.
 */
package com.telsaria.studio.backend.fts;

import com.telsaria.studio.common.model.FtsConfig;

class BuildConfigTask implements Runnable {
    final FtsConfig[] results;
    final FtsConfigLoader service;

    BuildConfigTask(FtsConfigLoader service, FtsConfig[] results) {
        this.service = service;
        this.results = results;
    }

    @Override
    public void run() {
        results[0] = service.create(service.project.getEntities());
        service.core.setFtsConfig(results[0]);
    }
}
