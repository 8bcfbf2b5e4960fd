/*
 * Applies one file-change event to the entity whose source file is at the event's path. A delete
 * removes that entity from the project. Any other event type loads the entity again and only then
 * reloads its local and base views. Paths with no entity are ignored.
 */
package com.telsaria.studio.backend.editor;

import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.Entity;

import java.nio.file.Path;

class FileChangeTask implements Runnable { // NOSONAR

    final FileChangeEvent event;
    final EntityLoader owner;

    FileChangeTask(EntityLoader owner, FileChangeEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() { // NOSONAR

        Path path = event.getPath();
        Entity entity = owner.getEntity(path);
        if (entity != null) {

            if (event.getType() != FileChangeEvent.Type.DELETE) {

                owner.load(entity);

                owner.reloadLocalView(entity);
                owner.reloadBaseView(entity);

            } else {
                owner.removeEntityFromProject(entity);
            }
        }
    }
}
