/*
 * Wraps the drop handler a component already has, when that component is a DropTarget, and adds
 * the designer's rules around it. A tree drop over an item that is not effectively inherited is
 * ignored. A delegated drop refreshes the component hierarchy afterwards, and any exception
 * becomes an error message. The accept criterion always requires an inherited component in a
 * container and refuses drags from the hierarchy. When a wrapped handler exists, its own criterion
 * is added as well.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.container2.InheritanceChecks;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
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

public class GenericComponentDropHandler extends ScreenDesignDropHandler {

    /**
     * Captured once at construction; it is null for components that are not DropTargets, and then
     * drop does nothing.
     */
    private final DropHandler ownDropHandler;

    public GenericComponentDropHandler(Component component) {
        if (component instanceof DropTarget) {
            ownDropHandler = ((DropTarget) component).getDropHandler();
        } else {
            ownDropHandler = null;
        }
    }

    public DropHandler getComponentDropHandler() {
        return ownDropHandler;
    }

    @Override
    public void drop(DragAndDropEvent event) {

        TargetDetails te = event.getTargetDetails();
        if (te instanceof Tree.TreeTargetDetails) {
            Object targetId = ((Tree.TreeTargetDetails)te).getItemIdOver();

            // Item ids that are not Components skip the inheritance check.
            if (targetId instanceof Component) {
                boolean effectivelyInherited = InheritanceChecks.isEffectivelyInherited((Component)targetId);
                if (!effectivelyInherited) {
                    return;
                }
            }
        }

        try {
            if (ownDropHandler != null) {
                ownDropHandler.drop(event);

                // When no designer is available, the drop still happens but the hierarchy is not
                // refreshed.
                ScreenLayoutDesigner screenLayoutDesigner = getScreenLayoutDesigner();
                if (screenLayoutDesigner != null) {
                    screenLayoutDesigner.getEditorTools()
                            .getComponentHierarchy().screenChanged();
                }
            }
        } catch (Exception e) {
            // Failures from the wrapped handler or from the refresh are reported with a fixed
            // message and not rethrown.
            App.showError("Layout error", "Could not drop that item there");
        }
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        And and;

        Not r = new Not(ItemSourceIsHierarchy.get());

        if (ownDropHandler != null) {
            // And only combines client-side criteria, so the wrapped handler's criterion is cast
            // to ClientSideCriterion.
            ClientSideCriterion criterion = (ClientSideCriterion) ownDropHandler.getAcceptCriterion();
            and = new And(InheritedComponentInContainer.get(), criterion, r);
        } else {
            and = new And(InheritedComponentInContainer.get(), r);
        }
        return and;
    }
}
