/*
 * Defers adding one named item to a project: the constructor captures the target project and the
 * item, and run appends that item to the list returned by the target's getEntities.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.backend.ed.EntityLoader;

import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.NamedItem;

class AddEntityTask implements Runnable {
    final BaseProject target;
    final NamedItem entity;
    final EntityLoader owner;

    AddEntityTask(EntityLoader owner, BaseProject target, NamedItem entity) {
        this.owner = owner;
        this.target = target;
        this.entity = entity;
    }

    @Override
    public void run() {
        target.getEntities().add(entity);
    }
}
