/*
 * Wraps the drop handler a component already carries so the designer can add its own rules around
 * it. The wrapped handler is read once in the constructor. drop first rejects some tree drops,
 * then forwards to the wrapped handler and reports any exception as a tray message. The accept
 * criterion combines the designer's inherited-component rule, the wrapped criterion and a ban on
 * drags from the hierarchy.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.util.ComponentRules;
import com.telsaria.studio.ui.sd.layout.dd.criterions.InheritedComponentInContainer;
import com.telsaria.studio.ui.sd.layout.dd.criterions.ItemSourceIsHierarchy;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.DropTarget;
import com.vaadin.event.dd.TargetDetails;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.And;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.event.dd.acceptcriteria.Not;
import com.vaadin.ui.Component;
import com.vaadin.ui.Tree;

public class GenericComponentDropHandler implements DropHandler {
    private final Component component;
    /**
     * Null when the component is not a DropTarget; drops are then ignored and only the designer's
     * criteria apply.
     */
    private final DropHandler ownDropHandler;

    public GenericComponentDropHandler(Component component) {
        this.component = component;
        // Read once here, so a handler set on the component later is not seen by this wrapper.
        if (component instanceof DropTarget)
            ownDropHandler = ((DropTarget)component).getDropHandler();
        else
            ownDropHandler = null;
    }

    public DropHandler getComponentDropHandler() {
        return ownDropHandler;
    }

    @Override
    public void drop(DragAndDropEvent event) {
        TargetDetails details = event.getTargetDetails();
        // A drop onto a tree item that is a component is ignored unless
        // ComponentRules.isUniqueInheritedOrParent allows that component.
        if (details instanceof Tree.TreeTargetDetails) {
            Object overItem = ((Tree.TreeTargetDetails) details).getItemIdOver();
            if (overItem instanceof Component && !ComponentRules.isUniqueInheritedOrParent((Component) overItem)) {
                return;
            }
        }
        try {
            if (ownDropHandler != null) {
                ownDropHandler.drop(event);
            }
        } catch (Exception e) {
            App.showGlobalTrayMessage("Layout error", "Could not drop that item there");
        }
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        final ClientSideCriterion notFromTree = (new Not(ItemSourceIsHierarchy.get()));
        if (ownDropHandler != null) {
            // The cast requires the wrapped criterion to be client-side; a server-side criterion
            // throws ClassCastException here.
            return new And(InheritedComponentInContainer.get(),
                    (ClientSideCriterion)ownDropHandler.getAcceptCriterion(),
                    notFromTree);
        }
        return new And(InheritedComponentInContainer.get(), notFromTree);
    }
}
