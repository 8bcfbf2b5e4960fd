package com.telsaria.studio.ui.client.criterions;

import com.telsaria.studio.ui.sd.layout.dd.criterions.ComponentHierarchyInherited;
import com.vaadin.client.ComponentConnector;
import com.vaadin.client.UIDL;
import com.vaadin.client.ui.VTree;
import com.vaadin.client.ui.dd.VAcceptCriterion;
import com.vaadin.client.ui.dd.VDragAndDropManager;
import com.vaadin.client.ui.dd.VDragEvent;
import com.vaadin.client.ui.tree.TreeConnector;
import com.vaadin.shared.ui.dd.AcceptCriterion;

/**
 * Client half of ComponentHierarchyInherited: within the same tree, rejects moving a node whose component is styled
 * inherited or modified, which the hierarchy's item style generator paints as the node's style.
 */
@AcceptCriterion(ComponentHierarchyInherited.class)
public final class VComponentHierarchyInherited extends VAcceptCriterion {

    @Override
    protected boolean accept(VDragEvent drag, UIDL configuration) {
        ComponentConnector source = drag.getTransferable().getDragSource();
        if (source == VDragAndDropManager.get().getCurrentDropHandler().getConnector()
                && source instanceof TreeConnector) {
            VTree.TreeNode dragged = ((VTree) source.getWidget())
                    .getNodeByKey((String) drag.getTransferable().getData("itemId"));
            return dragged == null || !(dragged.getElement().hasClassName("v-tree-node-inherited")
                    || dragged.getElement().hasClassName("v-tree-node-modified"));
        }
        return true;
    }
}
