/*
 * Runnable that makes one AppChangeListener.renameProperty call for each property of the given
 * view. Each call passes the context's current value plus the caption and description fixed at
 * construction, and null as the third argument.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.ViewLoaderContext;
import com.telsaria.studio.common.model.PropertyModel;
import com.telsaria.studio.common.model.View;

class ViewPropertiesTask implements Runnable {
    final View view;
    final ViewLoaderContext context;
    final String caption;
    final String description;
    final AppChangeListener loader;

    ViewPropertiesTask(AppChangeListener loader, View view, ViewLoaderContext context,
                       String caption, String description) {
        this.loader = loader;
        this.view = view;
        this.context = context;
        this.caption = caption;
        this.description = description;
    }

    @Override
    public void run() {
        for (PropertyModel model : view.getProperties()) {
            // The context value is read again for each property, so a change to it during the loop
            // affects the properties that follow.
            loader.renameProperty(view, model, null, context.getValue(), caption, description);
        }
    }
}
