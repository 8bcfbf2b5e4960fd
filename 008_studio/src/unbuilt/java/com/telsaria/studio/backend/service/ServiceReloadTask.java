/*
 * Runnable that reloads all services when the event's path equals the real path of any module's
 * service config. The loop stops at the first match, so one event causes at most one reload.
 */
package com.telsaria.studio.backend.service;

import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.SourceFile;

class ServiceReloadTask implements Runnable {

    final FileChangeEvent fileEvent;
    final ServiceManager owner;

    ServiceReloadTask(ServiceManager owner, FileChangeEvent fileEvent) {
        this.owner = owner;
        this.fileEvent = fileEvent;
    }

    @Override
    public void run() {
        for (AppModule module : owner.project.getModules()) {
            SourceFile file = module.getServiceConfig();
            if (file != null && file.getRealPath().equals(fileEvent.getPath())) {
                owner.reloadServices();
                break;
            }
        }
    }
}
