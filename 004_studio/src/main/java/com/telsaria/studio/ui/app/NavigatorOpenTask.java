package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.NavigatorContext;
import com.telsaria.studio.common.model.View;

/**
 * Adds one property item to the editor for each property of the view. All items go under the
 * context's selected item with the same title and description.
 */
class NavigatorOpenTask implements Runnable {
    final View entity;
    final NavigatorContext context;
    final String title;
    final String description;
    final ViewEditor navigator;

    NavigatorOpenTask(ViewEditor navigator, View entity, NavigatorContext context, String title, String description) {
        this.navigator = navigator;
        this.entity = entity;
        this.context = context;
        this.title = title;
        this.description = description;
    }

    @Override
    public void run() {
        // A view with no properties adds nothing.
        for (View.Property property : entity.getProperties()) {
            navigator.addPropertyItem(entity, property, null,
                    context.getSelectedItem(), title, description);
        }
    }
}
