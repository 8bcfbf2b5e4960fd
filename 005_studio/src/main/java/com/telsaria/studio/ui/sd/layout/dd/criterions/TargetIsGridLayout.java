/*
 * Accepts only drops onto a ComponentHierarchy whose hovered item is the studio's own gui.impl
 * GridLayout; get() returns one shared instance.
 */
package com.telsaria.studio.ui.sd.layout.dd.criterions;

import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropTarget;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.ui.Component;
import com.vaadin.ui.Tree;

public class TargetIsGridLayout extends ClientSideCriterion {
    private static final long serialVersionUID = -8994982063904785831L;

    private static TargetIsGridLayout instance = new TargetIsGridLayout();

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        DropTarget target = dragEvent.getTargetDetails().getTarget();
        if (target instanceof ComponentHierarchy) {
            // The cast needs a ComponentHierarchy target to give Tree.TreeTargetDetails; item ids
            // are components, and a null id yields false.
            Tree.TreeTargetDetails treeTargetDetails = (Tree.TreeTargetDetails) dragEvent.getTargetDetails();
            Component overComponent = (Component) treeTargetDetails.getItemIdOver();
            return overComponent instanceof GridLayout;
        }
        return false;
    }

    public static synchronized TargetIsGridLayout get() {
        return instance;
    }
}
