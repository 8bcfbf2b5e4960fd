/*
 * Carries a widget set name, read through getWidgetSetName or directly from the same package,
 * since the field is package-private.
 */
package com.telsaria.studio.common.events;

public class VaadinAddonAddedEvent {
    String widgetSetName;

    public VaadinAddonAddedEvent(String widgetSetName) {
        this.widgetSetName = widgetSetName;
    }

    public String getWidgetSetName() {
        return widgetSetName;
    }
}
