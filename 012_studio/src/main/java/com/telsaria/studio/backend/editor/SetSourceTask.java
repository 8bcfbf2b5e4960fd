/*
 * Replaces an entity's source text with a given string when run. EntityWatcher hands it to the
 * project's app lock, so only this assignment runs under the lock.
 */
package com.telsaria.studio.backend.editor;

import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.common.model.Entity;

class SetSourceTask implements Runnable { // NOSONAR

    final Entity entity;
    final String source;
    final EntityLoader owner;

    SetSourceTask(EntityLoader owner, Entity entity, String source) {
        this.owner = owner;
        this.entity = entity;
        this.source = source;
    }

    @Override
    public void run() {    // NOSONAR
        entity.setSource(source);
    }
}
