/*
 * Adds a newly created entity's two views to the entity's own view list and to the project's. It
 * runs as the Runnable that EntityDesignPage.applyChanges passes to app.accessSynchronously.
 */
package com.telsaria.studio.ui.designer;

import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.common.model.ViewDescriptor;

class ViewRegistrar implements Runnable {
    final ViewDescriptor entityView;
    final ViewDescriptor localView;
    final EntityDesignPage page;

    ViewRegistrar(EntityDesignPage page, ViewDescriptor entityView, ViewDescriptor localView) {
        this.page = page;
        this.entityView = entityView;
        this.localView = localView;
    }

    @Override
    public void run() {
        page.originalEntity.getViews().add(entityView);
        page.originalEntity.getViews().add(localView);
        page.project.getViews().add(entityView);
        page.project.getViews().add(localView);
    }
}
