/*
 * Replays a property change for every property of the view. For each one it calls the owner's
 * onViewPropertyChange with the event's source, the given name and value, and null as the argument
 * after the property.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.PropertyEvent;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;

class ViewPropertiesTask implements Runnable {
    final View view;
    final PropertyEvent propertyEvent;
    final String name;
    final String value;
    final ConfigSyncListener owner;

    ViewPropertiesTask(ConfigSyncListener owner, View view, PropertyEvent propertyEvent, String name, String value) {
        this.owner = owner;
        this.view = view;
        this.propertyEvent = propertyEvent;
        this.name = name;
        this.value = value;
    }

    @Override
    public void run() {
        for (ViewProperty property : view.getProperties()) {
            owner.onViewPropertyChange(view, property, null, propertyEvent.getSource(), name, value);
        }
    }
}
