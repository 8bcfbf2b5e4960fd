/*
 * Reacts to a changed file by checking whether it is the service config of any project module and,
 * if so, asking the owner to load again. The scan stops at the first match, so one event triggers
 * at most one load.
 */
package com.telsaria.studio.backend.service;

import com.telsaria.studio.backend.serviced.RegisteredServicesLoader;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ServiceConfig;

public class ServiceReloadTask implements Runnable {
    final FileChangeEvent event;
    final RegisteredServicesLoader owner;

    public ServiceReloadTask(RegisteredServicesLoader owner, FileChangeEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        for (Module module : owner.project.getModules()) {
            ServiceConfig serviceConfig = module.getServiceConfig();
            // Modules without a service config are skipped, and the config's real path must equal
            // the event path exactly.
            if (serviceConfig != null && serviceConfig.getRealPath().equals(event.getPath())) {
                owner.load();
                break;
            }
        }
    }
}
