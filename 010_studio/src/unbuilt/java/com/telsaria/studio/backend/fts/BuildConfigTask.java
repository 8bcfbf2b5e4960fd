package com.telsaria.studio.backend.fts;

import com.telsaria.studio.common.model.ProjectSource;

/**
 * Builds a config from all project entities, installs it on the core module, and returns it
 * through results[0].
 */
class BuildConfigTask implements Runnable {
    final ProjectSource[] results;
    final FtsConfigService service;

    BuildConfigTask(FtsConfigService service, ProjectSource[] results) {
        this.service = service;
        this.results = results;
    }

    @Override
    public void run() {
        results[0] = service.createConfig(service.projects.getEntities());
        service.ftsHolder.setFtsConfig(results[0]);
    }
}
