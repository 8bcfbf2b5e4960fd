/*
 * Handles one file change event by finding the entity mapped to the changed path and either
 * reloading it or removing it from the project. EntityService.onFileChange runs it inside the
 * project's exclusive app lock.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.Entity;

import java.nio.file.Path;

public class FileChangeTask implements Runnable {

    final FileChangeEvent event;

    final EntityLoader service;

    public FileChangeTask(EntityLoader service, FileChangeEvent event) {
        this.service = service;
        this.event = event;
    }

    @Override
    public void run() {
        Path path = event.getPath();
        Entity entity = service.getEntity(path);
        // Paths that map to no entity are ignored.
        if (entity != null) {
            // Every type except DELETE loads the entity again and then reloads its local and base
            // views, in that order; DELETE removes the entity from the project.
            if (event.getType() != FileChangeEvent.Type.DELETE) {
                service.load(entity);
                service.reloadLocalView(entity);
                service.reloadBaseView(entity);
            } else {
                service.removeEntityFromProject(entity);
            }
        }
    }
}
