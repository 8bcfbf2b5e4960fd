/*
 * A Runnable that looks up the entity loaded from a changed file's path. It reloads that entity
 * for any change type except DELETE, which removes the entity from the project instead.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.Entity;

import java.nio.file.Path;

class FileEventTask implements Runnable {
    final EntityLoader owner;
    final FileChangeEvent event;

    FileEventTask(EntityLoader owner, FileChangeEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        Path location = event.getPath();
        Entity entity = owner.getEntity(location);
        // Paths with no known entity are ignored.
        if (entity == null) {
        } else if (event.getType() != FileChangeEvent.Type.DELETE) {
            owner.load(entity);
        } else {
            owner.removeEntityFromProject(entity);
        }
    }
}
