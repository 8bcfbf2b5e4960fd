package com.telsaria.studio.ui.client.criterions;

import com.telsaria.studio.ui.sd.layout.dd.criterions.TargetIsEmptyPlaceOnTree;
import com.vaadin.client.UIDL;
import com.vaadin.client.ui.dd.VAcceptCriterion;
import com.vaadin.client.ui.dd.VDragAndDropManager;
import com.vaadin.client.ui.dd.VDragEvent;
import com.vaadin.client.ui.tree.TreeConnector;
import com.vaadin.shared.ui.dd.AcceptCriterion;

/**
 * Client half of TargetIsEmptyPlaceOnTree: accepts a drop on a tree where no node lies under the pointer (with no
 * item over, the server's item into is none too).
 */
@AcceptCriterion(TargetIsEmptyPlaceOnTree.class)
public final class VTargetIsEmptyPlaceOnTree extends VAcceptCriterion {

    @Override
    protected boolean accept(VDragEvent drag, UIDL configuration) {
        return VDragAndDropManager.get().getCurrentDropHandler().getConnector() instanceof TreeConnector
                && drag.getDropDetails().get("itemIdOver") == null;
    }
}
