package com.telsaria.studio.ui.client.criterions;

import com.telsaria.studio.ui.sd.layout.dd.criterions.ItemSourceIsTarget;
import com.vaadin.client.ComponentConnector;
import com.vaadin.client.UIDL;
import com.vaadin.client.ui.dd.VAcceptCriterion;
import com.vaadin.client.ui.dd.VDragAndDropManager;
import com.vaadin.client.ui.dd.VDragEvent;
import com.vaadin.client.ui.tree.TreeConnector;
import com.vaadin.shared.ui.dd.AcceptCriterion;

/**
 * Client half of ItemSourceIsTarget: accepts only a tree item dropped onto itself in the same tree (the node under
 * the pointer has the dragged item's key, or neither has one).
 */
@AcceptCriterion(ItemSourceIsTarget.class)
public final class VItemSourceIsTarget extends VAcceptCriterion {

    @Override
    protected boolean accept(VDragEvent drag, UIDL configuration) {
        ComponentConnector source = drag.getTransferable().getDragSource();
        if (source != VDragAndDropManager.get().getCurrentDropHandler().getConnector()
                || !(source instanceof TreeConnector)) {
            return false;
        }
        Object overItem = drag.getDropDetails().get("itemIdOver");
        Object dragItem = drag.getTransferable().getData("itemId");
        return overItem == null ? dragItem == null : overItem.equals(dragItem);
    }
}
