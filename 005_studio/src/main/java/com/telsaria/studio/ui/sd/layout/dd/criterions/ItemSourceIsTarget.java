/*
 * Accepts only a tree item dropped onto itself. The transferable must be a TransferableImpl, the
 * drag must start and end on the same Tree, and the hovered item must be the dragged one. The
 * private constructor leaves get() as the only way to obtain the shared instance.
 */
package com.telsaria.studio.ui.sd.layout.dd.criterions;

import com.vaadin.event.TransferableImpl;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropTarget;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.ui.Component;
import com.vaadin.ui.Tree;

public class ItemSourceIsTarget extends ClientSideCriterion {
    private static final long serialVersionUID = -451399314705532584L;

    private static ItemSourceIsTarget instance = new ItemSourceIsTarget();

    private ItemSourceIsTarget() {
    }

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        if ((dragEvent.getTransferable() instanceof TransferableImpl)) {
            Component sourceComponent = dragEvent.getTransferable().getSourceComponent();

            DropTarget target = dragEvent.getTargetDetails().getTarget();

            if ((sourceComponent == target) && (sourceComponent instanceof Tree)) {
                Object overItem = dragEvent.getTargetDetails().getData("itemIdOver");

                Object dragItem = dragEvent.getTransferable().getData("itemId");
                // Compares identity, not equals: both ids must be the same object, and two nulls
                // also match.
                return overItem == dragItem;
            }
            return false;
        }

        return false;
    }

    public static synchronized ItemSourceIsTarget get() {
        return instance;
    }
}
