/*
 * A Runnable passed to app.accessSynchronously by the entity page's save. It adds two views to the
 * page's stored entity and then adds the same two to the project's view list.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.common.model.View;

class ViewsAddTask implements Runnable {

    final View firstView;
    final View secondView;
    final EntityDesignPage page;

    ViewsAddTask(EntityDesignPage page, View firstView, View secondView) {
        this.page = page;
        this.firstView = firstView;
        this.secondView = secondView;
    }

    @Override
    public void run() {
        page.originalEntity.getViews().add(firstView);
        page.originalEntity.getViews().add(secondView);

        page.project.getViews().add(firstView);
        page.project.getViews().add(secondView);
    }
}
