package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.NavigatorContext;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.common.model.ViewProperty;

/**
 * Adds one property item to the editor for each property of the view. All items go under the
 * context's selected item with the same title and description.
 */
class NavigatorOpenTask implements Runnable {
    final ViewDescriptor entity;
    final NavigatorContext context;
    final String title;
    final String description;
    final ViewEditor navigator;

    NavigatorOpenTask(ViewEditor navigator, ViewDescriptor entity, NavigatorContext context, String title, String description) {
        this.navigator = navigator;
        this.entity = entity;
        this.context = context;
        this.title = title;
        this.description = description;
    }

    @Override
    public void run() {
        // A view with no properties adds nothing.
        for (ViewProperty property : entity.getProperties()) {
            navigator.addPropertyItem(entity, property, null,
                    context.getSelectedItem(), title, description);
        }
    }
}
