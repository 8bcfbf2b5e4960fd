package com.telsaria.studio.backend.editor;

import com.telsaria.studio.common.events.ChangeKind;
import com.telsaria.studio.common.events.FileChangedEvent;
import com.telsaria.studio.common.model.EntityModel;

import java.nio.file.Path;

/**
 * Handles one file event under the app lock. Paths that match no entity are ignored. A delete
 * removes the model, and any other change kind refreshes it.
 */
class FileChangeTask implements Runnable { // NOSONAR

    final FileChangedEvent event;
    final EntityWatcher owner;

    FileChangeTask(EntityWatcher owner, FileChangedEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() { // NOSONAR

        Path path = event.getPath();
        EntityModel entity = owner.findEntityByPath(path);
        if (entity != null) {

            if (event.getKind() != ChangeKind.DELETE) {

                owner.refreshEntity(entity);

                // The views are synced after the refresh, so they resolve against the re-parsed
                // model.
                owner.syncLocal(entity);
                owner.syncBase(entity);

            } else {
                owner.removeEntity(entity);
            }
        }
    }
}
