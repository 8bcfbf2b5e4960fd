/*
 * A Runnable that replaces an entity's source text with the string captured at construction. This
 * lets the caller schedule the update to run later, for example under a lock.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.common.model.Entity;

class SourceUpdateTask implements Runnable {
    final EntityLoader owner;
    final Entity entity;
    final String source;

    SourceUpdateTask(EntityLoader owner, Entity entity, String source) {
        this.owner = owner;
        this.entity = entity;
        this.source = source;
    }

    @Override
    public void run() {
        this.entity.setSource(source);
    }
}
