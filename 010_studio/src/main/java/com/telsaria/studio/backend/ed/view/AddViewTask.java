/*
 * Runnable that appends one view to an entity's view list; ViewManager.reloadViewConfig runs it
 * under the app lock for views first found in a reparsed file.
 */
package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;

class AddViewTask implements Runnable {

    final Entity entity;
    final View view;

    final ViewLoader manager;

    AddViewTask(ViewLoader manager, Entity entity, View view) {
        this.manager = manager;
        this.entity = entity;
        this.view = view;
    }

    @Override
    public void run() {
        entity.getViews().add(view);
    }
}
