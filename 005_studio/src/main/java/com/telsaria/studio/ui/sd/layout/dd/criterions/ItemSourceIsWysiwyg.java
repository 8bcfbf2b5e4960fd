/*
 * Accepts drags whose source is a RootComponent or lies anywhere below one in the parent chain;
 * get() returns one shared instance.
 */
package com.telsaria.studio.ui.sd.layout.dd.criterions;

import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.ui.Component;

public class ItemSourceIsWysiwyg extends ClientSideCriterion {
    private static final long serialVersionUID = -3253918339783079331L;

    private static ItemSourceIsWysiwyg instance = new ItemSourceIsWysiwyg();

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        Component dragSource = dragEvent.getTransferable().getSourceComponent();

        // Shortcut only: the loop below would give the same answer at its first step.
        if (dragSource instanceof RootComponent) {
            return true;
        } else {
            // Walks up the parent chain, testing each ancestor for RootComponent until no
            // component remains.
            while (dragSource != null) {
                if (dragSource instanceof RootComponent) {
                    return true;
                } else
                    dragSource = dragSource.getParent();
            }
        }
        // Reached when the source is null or no ancestor is a RootComponent.
        return false;
    }

    public static synchronized ItemSourceIsWysiwyg get() {
        return instance;
    }
}
