/*
 * Rejects a drop inside one tree when the dragged item's style names match "inherited" and
 * "modified" per ComponentHelper.containsStyleName; drops from any other source or onto any other
 * target pass. get() returns one shared instance.
 */
package com.telsaria.studio.ui.sd.layout.dd.criterions;

import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropTarget;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.ui.Component;
import com.vaadin.ui.Tree;

public class ComponentHierarchyInherited extends ClientSideCriterion {
    private static final long serialVersionUID = 8692044261499385000L;

    private static ComponentHierarchyInherited instance = new ComponentHierarchyInherited();

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        Component dragSource = dragEvent.getTransferable().getSourceComponent();

        DropTarget target = dragEvent.getTargetDetails().getTarget();
        if ((target == dragSource) && (target instanceof Tree)) {
            // The tree's item id is itself the component, so it is cast straight to Component; a
            // non-Component id would throw ClassCastException.
            Component draggedComponent = (Component) dragEvent.getTransferable().getData("itemId");

            if (ComponentHelper.containsStyleName(draggedComponent, "inherited", "modified"))
                return false;
        }

        return true;
    }

    public static synchronized ComponentHierarchyInherited get() {
        return instance;
    }
}
