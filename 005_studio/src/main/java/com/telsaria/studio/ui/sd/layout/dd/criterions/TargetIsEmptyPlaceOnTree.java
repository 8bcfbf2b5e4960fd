/*
 * Accepts a drop on a Tree only where no item is under the pointer, meaning both the over and the
 * into item ids are null; get() returns one shared instance.
 */
package com.telsaria.studio.ui.sd.layout.dd.criterions;

import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.TargetDetails;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.ui.Tree;

public class TargetIsEmptyPlaceOnTree extends ClientSideCriterion {
    private static final long serialVersionUID = 2546982940559148407L;

    private static TargetIsEmptyPlaceOnTree instance = new TargetIsEmptyPlaceOnTree();

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        TargetDetails targetDetails = dragEvent.getTargetDetails();
        // The instanceof test comes first, so the casts after && run only on tree details; other
        // targets are refused.
        return (targetDetails instanceof Tree.TreeTargetDetails) &&
                (((Tree.TreeTargetDetails) targetDetails).getItemIdOver() == null) &&
                (((Tree.TreeTargetDetails) targetDetails).getItemIdInto() == null);
    }

    public static synchronized TargetIsEmptyPlaceOnTree get() {
        return instance;
    }
}
