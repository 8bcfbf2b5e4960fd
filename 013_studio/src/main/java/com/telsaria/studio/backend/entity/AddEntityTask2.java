/*
 * Wraps one entity addition as a Runnable: run appends the stored item to the given project's
 * entity list, so a caller can hand the change to a lock or executor instead of making it
 * directly.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.backend.ed.EntityLoader;

import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.NamedItem;

class AddEntityTask2 implements Runnable {
    final BaseProject module;
    final NamedItem entity;
    final EntityLoader loader;

    AddEntityTask2(EntityLoader loader, BaseProject module, NamedItem entity) {
        this.loader = loader;
        this.module = module;
        this.entity = entity;
    }

    @Override
    public void run() {
        module.getEntities().add(entity);
    }
}
