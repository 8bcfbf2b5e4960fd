package com.telsaria.studio.backend.remoting;

import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.event.BeanUpdatedEvent;
import com.telsaria.studio.common.event.FileChangeType;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.model.ServiceDescriptor;

import java.nio.file.Path;

/**
 * Runs under the app lock. It refreshes a service's interface source and REST methods after its
 * interface file changes.
 */
class ServiceFileChangeTask implements Runnable {

    final Path path;
    final FileChangedEvent event;
    final ServiceSourceManager manager;

    ServiceFileChangeTask(ServiceSourceManager manager,
                                        Path path,
                                        FileChangedEvent event) {
        this.manager = manager;
        this.path = path;
        this.event = event;
    }

    @Override
    public void run() {
        ServiceDescriptor serviceDescriptor = manager.findServiceByPath(path);
        if (serviceDescriptor != null) {
            // Deletions are ignored, and the service descriptor stays in the project.
            if (event.getType() != FileChangeType.DELETE) {
                BeanUpdatedEvent updatedEvent = new BeanUpdatedEvent(serviceDescriptor, manager);
                String interfaceData = FileUtils2.read(manager.interfaceFolder.resolveFile(serviceDescriptor.getInterfaceClassName().toPath()));
                serviceDescriptor.setInterfaceSource(interfaceData);
                manager.metadataProcessor.updateRestMethods(serviceDescriptor);
                // Posted only after the source and REST methods are updated, so subscribers see
                // the new state.
                updatedEvent.postTo(manager.eventBus);
            }
        }
    }
}
