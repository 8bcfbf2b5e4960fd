package com.telsaria.studio.backend.service;

import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.events.FieldRequest;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FileChangeType;
import com.telsaria.studio.common.model.ServiceDescriptor;

import java.nio.file.Path;

class ServiceFileChangeTask implements Runnable {

    final Path path;
    final FileChangeEvent event;
    final ServiceSourceSync owner;

    ServiceFileChangeTask(ServiceSourceSync owner, Path path, FileChangeEvent event) {
        this.owner = owner;
        this.path = path;
        this.event = event;
    }

    @Override
    public void run() {
        ServiceDescriptor service = owner.findService(path);
        // Deleted files are ignored. Otherwise the interface source is re-read and the REST
        // methods refreshed before the request is published, so listeners see the new methods.
        if (service != null && event.getType() != FileChangeType.DELETE) {
            FieldRequest request = new FieldRequest(service, owner);
            String s = FileUtils2.readFile(owner.globalModule.javaPath(service.getInterfaceClassName().getSourcePath()));
            service.setInterfaceSource(s);
            owner.generator.updateRestMethods(service);
            request.publish(owner.eventBus);
        }
    }
}
