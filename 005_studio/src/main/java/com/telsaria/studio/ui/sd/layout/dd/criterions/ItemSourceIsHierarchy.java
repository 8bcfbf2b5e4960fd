/*
 * Accepts only drags that start from a ComponentHierarchy; get() returns one shared instance.
 */
package com.telsaria.studio.ui.sd.layout.dd.criterions;

import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.ui.Component;

public class ItemSourceIsHierarchy extends ClientSideCriterion {
    private static final long serialVersionUID = -3431338339862870608L;

    private static ItemSourceIsHierarchy instance = new ItemSourceIsHierarchy();

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        Component dragSource = dragEvent.getTransferable().getSourceComponent();
        // instanceof is false for null, so a drag with no source component is rejected.
        return (dragSource instanceof ComponentHierarchy);
    }

    public static synchronized ItemSourceIsHierarchy get() {
        return instance;
    }
}
