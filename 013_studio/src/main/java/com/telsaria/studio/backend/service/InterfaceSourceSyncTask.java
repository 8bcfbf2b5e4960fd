/*
 * Refreshes the stored interface source of a service after a source file changes. run asks the
 * loader for the service owning the changed path and, unless the event is a deletion, reads the
 * file that global.getClassPath gives for the interface's full name into the descriptor; a path
 * that matches no service is ignored.
 */
package com.telsaria.studio.backend.service;

import com.telsaria.studio.backend.serviced.ServiceLoader;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.Service;

import java.nio.file.Path;

class InterfaceSourceSyncTask implements Runnable {
    final Path filePath;
    final FileChangeEvent fileEvent;
    final ServiceLoader serviceGenerator;

    InterfaceSourceSyncTask(ServiceLoader serviceGenerator, Path filePath, FileChangeEvent fileEvent) {
        this.serviceGenerator = serviceGenerator;
        this.filePath = filePath;
        this.fileEvent = fileEvent;
    }

    @Override
    public void run() {
        Service serviceDescriptor = serviceGenerator.getService(filePath);
        if (serviceDescriptor != null && fileEvent.getType() != FileChangeEvent.Type.DELETE) {
            // update interface source of the service
            serviceDescriptor.setInterfaceSource(StudioFiles.readString(
                    serviceGenerator.global.getClassPath(
                            serviceDescriptor.getInterfaceClassName().getFull())));
        }
    }
}
