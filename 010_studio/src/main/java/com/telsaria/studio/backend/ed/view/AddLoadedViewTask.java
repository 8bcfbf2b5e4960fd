/*
 * Runnable that appends one view, already parsed from a config file, to the given entity's view
 * list; ViewManager runs it through executeWithLock.
 */
package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;

class AddLoadedViewTask implements Runnable {

    final Entity entity;
    final View view;

    final ViewLoader manager;
    
    AddLoadedViewTask(ViewLoader manager, Entity entity, View view) {
        this.manager = manager;
        this.entity = entity;
        this.view = view;
    }
    
    @Override
    public void run() {
        entity.getViews().add(view);
    }
}
