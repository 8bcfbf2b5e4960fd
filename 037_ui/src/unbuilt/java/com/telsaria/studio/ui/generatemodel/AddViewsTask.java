/*
 * Adds a browse view and an edit view to both an entity's view list and the project's;
 * GenerateModelFromDbPage.attachViews hands it to app.accessSynchronously so these lists change
 * under the UI lock rather than on the worker thread.
 */
package com.telsaria.studio.ui.generatemodel;

import com.telsaria.studio.common.model.Config;
import com.telsaria.studio.common.model.View;

class AddViewsTask implements Runnable {

    final Config entity;
    final View firstView;
    final View secondView;
    final GenerateModelFromDbPage owner;

    AddViewsTask(GenerateModelFromDbPage owner, Config entity, View firstView, View secondView) {
        this.owner = owner;
        this.entity = entity;
        this.firstView = firstView;
        this.secondView = secondView;
    }

    @Override
    public void run() {
        entity.getViews().add(firstView);
        entity.getViews().add(secondView);

        owner.project.getViews().add(firstView);
        owner.project.getViews().add(secondView);
    }
}
