/*
 * Adds a newly reloaded view to its entity's view list and to the project-wide view list reached
 * through the loader's model; it is run under the application lock.
 */
package com.telsaria.studio.backend.view.config;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;

class RegisterNewViewTask implements Runnable {
    final Entity entity;
    final View view;
    final ViewLoader loader;

    RegisterNewViewTask(ViewLoader loader, Entity entity, View view) {
        this.loader = loader;
        this.entity = entity;
        this.view = view;
    }

    @Override
    public void run() {
        entity.getViews().add(view);
        loader.model.getViews().add(view);
    }
}
