/*
 * Runnable that adds one property item to the ViewEditor for each property of the view. Each call
 * passes null, the context's selected item, the title and the description. The selected item is
 * read at run time, once per property, not when the task is built. A view with no properties adds
 * nothing.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.NavigatorContext;
import com.telsaria.studio.common.model.View;

class NavigatorOpenTask implements Runnable {
    final View view;
    final NavigatorContext context;
    final String title;
    final String description;
    final ViewEditor navigator;

    NavigatorOpenTask(ViewEditor navigator, View view, NavigatorContext context, String title, String description) {
        this.navigator = navigator;
        this.view = view;
        this.context = context;
        this.title = title;
        this.description = description;
    }

    @Override
    public void run() {
        for (View.Property property : view.getProperties()) {
            navigator.addPropertyItem(view, property, null,
                    context.getSelectedItem(), title, description);
        }
    }
}
