/*
 * Runnable that, when run, calls the owner's renameAttributeInView once for each property of the
 * view, passing that property, a null argument, the event's entity and the two stored strings in
 * that order.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.AttributeChangeEvent;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.View;

class PropertyBinder implements Runnable {
    final View view;
    final AttributeChangeEvent event;
    final String first, second;
    final ModelUpdateManager owner;

    PropertyBinder(ModelUpdateManager owner, View view, AttributeChangeEvent event,
                   String first, String second) {
        this.owner = owner;
        this.view = view;
        this.event = event;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        // The view has no properties: nothing is renamed and run returns at once.
        for (View.Property property : view.getProperties()) {
            owner.renameAttributeInView(view, property, null, event.getEntity(), first, second);
        }
    }
}
