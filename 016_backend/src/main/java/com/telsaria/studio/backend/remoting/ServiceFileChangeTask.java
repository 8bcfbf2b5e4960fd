/*
 * Runs as a task after a source file changes. It asks the loader for the service whose file is at
 * this path and, unless the change was a deletion, re-reads the interface source from the class
 * path, reloads the REST methods from that text and posts a service change event. Paths with no
 * matching service, and delete events, do nothing.
 */
package com.telsaria.studio.backend.remoting;

import com.telsaria.studio.backend.serviced.ServiceLoader;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ServiceChangeEvent;
import com.telsaria.studio.common.model.Service;

import java.nio.file.Path;

class ServiceFileChangeTask implements Runnable {

    final Path path;
    final FileChangeEvent event;
    final ServiceLoader manager;

    ServiceFileChangeTask(ServiceLoader manager,
                                        Path path,
                                        FileChangeEvent event) {
        this.manager = manager;
        this.path = path;
        this.event = event;
    }

    @Override
    public void run() {
        Service serviceDescriptor = manager.getService(path);
        if (serviceDescriptor != null) {
            if (event.getType() != FileChangeEvent.Type.DELETE) {
                ServiceChangeEvent updatedEvent = new ServiceChangeEvent(serviceDescriptor, manager);
                // The file is located from the interface's full class name and the extension of
                // the service's current language.
                String interfaceData = StudioFiles.readString(manager.global.getClassPath(serviceDescriptor.getInterfaceClassName().getFull(), serviceDescriptor.getLanguage().getExt()));
                serviceDescriptor.setInterfaceSource(interfaceData);
                // REST methods are reloaded after the new source is set, so they come from the
                // text just read.
                manager.serviceParser.loadMethodsForRest(serviceDescriptor);
                manager.eventEngine.post(updatedEvent);
            }
        }
    }
}
