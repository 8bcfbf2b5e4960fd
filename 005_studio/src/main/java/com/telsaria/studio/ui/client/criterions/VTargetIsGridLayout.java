package com.telsaria.studio.ui.client.criterions;

import com.google.gwt.dom.client.Element;
import com.telsaria.studio.ui.client.componenthierarchy.ComponentHierarchyConnector;
import com.telsaria.studio.ui.sd.layout.dd.criterions.TargetIsGridLayout;
import com.vaadin.client.ComponentConnector;
import com.vaadin.client.UIDL;
import com.vaadin.client.ui.VTree;
import com.vaadin.client.ui.dd.VAcceptCriterion;
import com.vaadin.client.ui.dd.VDragAndDropManager;
import com.vaadin.client.ui.dd.VDragEvent;
import com.vaadin.shared.ui.dd.AcceptCriterion;

/**
 * Client half of TargetIsGridLayout: accepts a drop onto a grid layout's node in the component hierarchy, known on
 * the client by the node's icon, which the hierarchy names after the component's class.
 */
@AcceptCriterion(TargetIsGridLayout.class)
public final class VTargetIsGridLayout extends VAcceptCriterion {

    private static final String GRID_LAYOUT_ICON = "com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout.png";

    @Override
    protected boolean accept(VDragEvent drag, UIDL configuration) {
        ComponentConnector target = VDragAndDropManager.get().getCurrentDropHandler().getConnector();
        if (!(target instanceof ComponentHierarchyConnector)) {
            return false;
        }
        VTree.TreeNode over = ((VTree) target.getWidget())
                .getNodeByKey((String) drag.getDropDetails().get("itemIdOver"));
        // caption div > label wrapper > the icon, before the caption's text
        Element icon = over == null ? null
                : over.getElement().getFirstChildElement().getFirstChildElement().getFirstChildElement();
        return icon != null && icon.hasClassName("v-icon") && icon.getAttribute("src").endsWith(GRID_LAYOUT_ICON);
    }
}
