package com.telsaria.studio.backend.entity;

import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FileChangeType;
import com.telsaria.studio.common.model.ClassMetadata;

import java.nio.file.Path;

class FileEventTask implements Runnable {
    final EntityGenerator owner;
    final FileChangeEvent event;

    FileEventTask(EntityGenerator owner, FileChangeEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        Path location = event.getPath();
        ClassMetadata entity = owner.findEntityByPath(location);
        // Files matching no entity are ignored. A delete removes the entity, and any other change
        // refreshes it from disk.
        if (entity == null) {
        } else if (event.getType() != FileChangeType.DELETE) {
            owner.refreshEntity(entity);
        } else {
            owner.removeEntity(entity);
        }
    }
}
