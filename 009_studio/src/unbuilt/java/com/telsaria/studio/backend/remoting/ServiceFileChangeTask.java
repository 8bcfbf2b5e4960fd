/*
 * Handles one source file event under the app lock. When the path is a known service interface
 * file and the event is not a delete, it rereads the interface text, refreshes REST methods and
 * dispatches a service change event on the owner's error bus.
 */
package com.telsaria.studio.backend.remoting;

import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.event.FileChangeType;
import com.telsaria.studio.common.event.ServiceChangeEvent;
import com.telsaria.studio.common.model.ServiceDescriptor;

import java.nio.file.Path;

class ServiceFileChangeTask implements Runnable {
    final ServiceFileManager owner;
    final Path path;
    final FileChangedEvent event;

    ServiceFileChangeTask(ServiceFileManager owner, Path path, FileChangedEvent event) {
        this.owner = owner;
        this.path = path;
        this.event = event;
    }

    @Override
    public void run() {
        ServiceDescriptor service = owner.findServiceByPath(path);
        if (service == null || event.getType() == FileChangeType.DELETE)
            return;
        // owner is passed as the event's source, and onServiceFileChanged ignores its own events,
        // so the text just read is not written back.
        ServiceChangeEvent serviceChangeEvent = new ServiceChangeEvent(service, owner);
        service.setInterfaceSource(FileUtils.read(owner.interfacePaths.resolve(service.getInterfaceClassName().getPath(), service.getLanguage().getExt())));
        owner.eventBus.fillRestMethods(service);
        serviceChangeEvent.dispatch(owner.errorBus);
    }
}
