package com.telsaria.studio.backend.service;

import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FileChangeType;
import com.telsaria.studio.common.model.ServiceDescriptor;

import java.nio.file.Path;

/**
 * Rereads a service's interface source after a file event. A deletion leaves the descriptor
 * untouched, and a path matching no service is ignored.
 */
class InterfaceSourceSyncTask implements Runnable {
    final Path filePath;
    final FileChangeEvent fileEvent;
    final ServiceGenerator serviceGenerator;

    InterfaceSourceSyncTask(ServiceGenerator serviceGenerator, Path filePath, FileChangeEvent fileEvent) {
        this.serviceGenerator = serviceGenerator;
        this.filePath = filePath;
        this.fileEvent = fileEvent;
    }

    @Override
    public void run() {
        ServiceDescriptor serviceDescriptor = serviceGenerator.findServiceByPath(filePath);
        if (serviceDescriptor != null && fileEvent.getType() != FileChangeType.DELETE) {
            // update interface source of the service
            serviceDescriptor.setInterfaceSource(FileUtils2.readFile(
                    serviceGenerator.interfaceLocator.javaSourcePath(
                            serviceDescriptor.getInterfaceClassName().getQualifiedName())));
        }
    }
}
