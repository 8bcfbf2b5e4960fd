/*
 * Adds a newly generated entity's entity-level and global views to both the entity's and the
 * project's view lists. The page runs this through app.accessSynchronously.
 */
package com.telsaria.studio.ui.generatemodel;

import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.View;

class ViewRegistrar implements Runnable {
    final EntityModel entity;
    final View entityView;
    final View globalView;
    final GenerateModelPage page;

    ViewRegistrar(GenerateModelPage page, EntityModel entity, View entityView, View globalView) {
        this.page = page;
        this.entity = entity;
        this.entityView = entityView;
        this.globalView = globalView;
    }

    @Override
    public void run() {
        // Both lists receive the same two View objects, in the same order.
        entity.getViews().add(entityView);
        entity.getViews().add(globalView);
        page.dataModel.getViews().add(entityView);
        page.dataModel.getViews().add(globalView);
    }
}
