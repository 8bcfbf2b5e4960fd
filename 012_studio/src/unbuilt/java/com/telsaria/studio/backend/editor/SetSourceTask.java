package com.telsaria.studio.backend.editor;

import com.telsaria.studio.common.model.EntityModel;

/**
 * Assigns source text that was read earlier. It exists so the assignment happens under the app
 * lock.
 */
class SetSourceTask implements Runnable { // NOSONAR

    final EntityModel entity;
    final String source;
    final EntityWatcher owner;

    SetSourceTask(EntityWatcher owner, EntityModel entity, String source) {
        this.owner = owner;
        this.entity = entity;
        this.source = source;
    }

    @Override
    public void run() {    // NOSONAR
        entity.setSource(source);
    }
}
