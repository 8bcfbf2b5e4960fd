/*
 * Reloads the owner's services when a change event's path equals the real path of some module's
 * service config. Any other path does nothing.
 */
package com.telsaria.studio.backend.remoting;

import com.telsaria.studio.backend.serviced.RegisteredServicesLoader;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ServiceConfig;

class ServiceReloadTask implements Runnable {

    final RegisteredServicesLoader owner;
    final FileChangeEvent event;

    ServiceReloadTask(RegisteredServicesLoader owner, FileChangeEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        for (Module m : owner.project.getModules()) {
            ServiceConfig serviceConfig = m.getServiceConfig();
            if (serviceConfig == null)
                continue;
            // The loop breaks after the first match, so one event triggers at most one load.
            if (serviceConfig.getRealPath().equals(event.getPath())) {
                owner.load();
                break;
            }
        }
    }
}
