/*
 * UI-thread job that adds a generated browse view and edit view to both the entity's view list and
 * the project's, so each view ends up in two lists.
 */
package com.telsaria.studio.ui.generatemodel;

import com.telsaria.studio.ui.dbfirst.GenerateModelFromDbPage;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ViewDescriptor;

class ViewsAttacher implements Runnable {
    final GenerateModelFromDbPage page;
    final Entity entity;
    final ViewDescriptor browseView;
    final ViewDescriptor editView;

    ViewsAttacher(GenerateModelFromDbPage generateModelFromDbPage, Entity entity, ViewDescriptor browseView, ViewDescriptor editView) {
        this.page = generateModelFromDbPage;
        this.entity = entity;
        this.browseView = browseView;
        this.editView = editView;
    }

    @Override
    public void run() {
        // The entity's list gets the views before the project's list, with browse before edit in
        // each.
        entity.getViews().add(browseView);
        entity.getViews().add(editView);
        page.project.getViews().add(browseView);
        page.project.getViews().add(editView);
    }
}
