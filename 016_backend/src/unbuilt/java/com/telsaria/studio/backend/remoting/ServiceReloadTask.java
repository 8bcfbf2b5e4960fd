/*
 * Reloads all services when the changed file is the service config of any project module; any
 * other file change is ignored.
 */
package com.telsaria.studio.backend.remoting;

import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ServiceConfig;

class ServiceReloadTask implements Runnable {

    final FileChangedEvent event;
    final ServicesLoader owner;

    ServiceReloadTask(ServicesLoader owner,
                      FileChangedEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        for (Module module : owner.project.getModules()) {
            ServiceConfig serviceConfig = module.getServiceConfig();
            if (serviceConfig != null && serviceConfig.getRealPath().equals(event.getPath())) {
                owner.loadServices();
                // One match is enough, because loadServices rebuilds the services of every module
                // at once.
                break;
            }
        }
    }
}
