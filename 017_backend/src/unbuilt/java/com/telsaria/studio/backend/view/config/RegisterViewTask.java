/*
 * Registers a view read from a config file in its entity's view list and in the model's overall
 * view list; loading runs it through the application lock.
 */
package com.telsaria.studio.backend.view.config;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;

class RegisterViewTask implements Runnable {
    final Entity entity;
    final View view;
    final ViewLoader loader;

    RegisterViewTask(ViewLoader loader, Entity entity, View view) {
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
