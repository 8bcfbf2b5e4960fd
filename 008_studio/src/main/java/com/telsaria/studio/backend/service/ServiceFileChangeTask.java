/*
 * Runnable that, for a change to a known service's file that is not a delete, rereads the
 * service's interface source from the class path, reloads its methods for REST and then posts a
 * ServiceChangeEvent with the owner as sender. The lookup, read, parse and post happen in that
 * order on whichever thread runs the task.
 */
package com.telsaria.studio.backend.service;

import com.telsaria.studio.backend.serviced.ServiceLoader;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ServiceChangeEvent;
import com.telsaria.studio.common.model.Service;

import java.nio.file.Path;

class ServiceFileChangeTask implements Runnable {

    final Path path;
    final FileChangeEvent event;
    final ServiceLoader owner;

    ServiceFileChangeTask(ServiceLoader owner, Path path, FileChangeEvent event) {
        this.owner = owner;
        this.path = path;
        this.event = event;
    }

    @Override
    public void run() {
        Service service = owner.getService(path);
        if (service != null && event.getType() != FileChangeEvent.Type.DELETE) {
            ServiceChangeEvent request = new ServiceChangeEvent(service, owner);
            String interfaceSource = StudioFiles.readString(owner.global.getClassPath(service.getInterfaceClassName().getFull(), service.getLanguage().getExt()));
            service.setInterfaceSource(interfaceSource);
            owner.serviceParser.loadMethodsForRest(service);
            owner.eventEngine.post(request);
        }
    }
}
