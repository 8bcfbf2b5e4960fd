/*
 * Accept criterion that allows drops on the component hierarchy tree only when the node under the
 * pointer is a FormColumn. It ignores what is being dragged and refuses every other target.
 */
package com.telsaria.studio.ui.sd.layout.dd.criterions;

import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.ui.Component;
import com.vaadin.ui.Tree.TreeTargetDetails;

public class TargetIsFormColumn extends ClientSideCriterion {
    private static final long serialVersionUID = -8994982063904785831L;

    /**
     * One shared instance, created when the class loads and returned by get.
     */
    private static TargetIsFormColumn instance = new TargetIsFormColumn();

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        // Over a node in the Tree
        if (dragEvent.getTargetDetails().getTarget() instanceof ComponentHierarchy) {
            // A drop with no node under the pointer yields null, which is not a FormColumn, so it
            // is refused.
            Component overItemId = (Component) ((TreeTargetDetails) dragEvent.getTargetDetails()).getItemIdOver();
            // Target is FormColumn so true
            return overItemId instanceof FormColumn;
        }
        // reject anything not coming from a Tree
        return false;
    }

    public static synchronized TargetIsFormColumn get() {
       return instance;
    }
}
