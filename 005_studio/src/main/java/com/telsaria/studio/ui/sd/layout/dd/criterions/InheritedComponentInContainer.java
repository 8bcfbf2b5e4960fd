/*
 * Refuses a drag whose "component" transfer data has style names matching "inherited" and
 * "modified" per ComponentHelper.containsStyleName; get() returns one shared instance.
 */
package com.telsaria.studio.ui.sd.layout.dd.criterions;

import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.ui.Component;

public class InheritedComponentInContainer extends ClientSideCriterion {
    private static final long serialVersionUID = -2291561678895775974L;

    private static InheritedComponentInContainer instance = new InheritedComponentInContainer();

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        Component component = (Component) dragEvent.getTransferable().getData("component");

        // A drag with no "component" entry is accepted, not rejected.
        if (component == null)
            return true;

        if (!ComponentHelper.containsStyleName(component, "inherited", "modified"))
            return true;

        return false;
    }

    public static synchronized InheritedComponentInContainer get() {
        return instance;
    }
}
