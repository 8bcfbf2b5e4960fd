/*
 * Event carrying one widget set name, set by the constructor and read through its getter.
 */
package com.telsaria.studio.backend.events;

public class VaadinAddonAddedEvent {
    String widgetSetName;

    public VaadinAddonAddedEvent(String widgetSetName) {
        this.widgetSetName = widgetSetName;
    }

    public String getWidgetSetName() {
        return widgetSetName;
    }
}
