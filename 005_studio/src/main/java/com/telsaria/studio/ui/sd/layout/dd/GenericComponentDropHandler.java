/*
 * Wraps the drop handler of a component that is a DropTarget, so the screen designer can add its
 * own checks around that handler. drop first refuses tree drops onto items that
 * UiHelper.allowInsert rejects, then delegates and refreshes the component hierarchy view. Any
 * exception in that path becomes a "Layout error" notification. getAcceptCriterion always adds the
 * inherited-component and not-from-hierarchy criteria, and joins them with the delegate's
 * criterion when there is one.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.layout.dd.criterions.InheritedComponentInContainer;
import com.telsaria.studio.ui.sd.layout.dd.criterions.ItemSourceIsHierarchy;
import com.telsaria.studio.ui.util.UiHelper;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.DropTarget;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.And;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.event.dd.acceptcriteria.Not;
import com.vaadin.ui.Component;
import com.vaadin.ui.Tree;

/**
 * Generic drop handler. Delegates to the component's own drop handler, if it has one.
 */
public class GenericComponentDropHandler extends ScreenDesignDropHandler {

    /**
     * Read once in the constructor; null when the component is not a DropTarget, and then drop
     * does nothing.
     */
    private final DropHandler ownDropHandler;

    public GenericComponentDropHandler(Component component) {
        if (component instanceof DropTarget) {
            ownDropHandler = ((DropTarget) component).getDropHandler();
        }
        else {
            ownDropHandler = null;
        }
    }

    public DropHandler getComponentDropHandler() {
        return ownDropHandler;
    }

    @Override
    public void drop(DragAndDropEvent event) {
        Object details = event.getTargetDetails();
        // Only tree targets are checked here; drops on other targets go straight to the delegate.
        if (details instanceof Tree.TreeTargetDetails) {
            Object targetItem = ((Tree.TreeTargetDetails) details).getItemIdOver();
            if (targetItem instanceof Component) {
                if (!UiHelper.allowInsert((Component) targetItem)) {
                    return;
                }
            }
        }
        // Any Exception from the delegate or the refresh is caught and reported as a notification
        // instead of propagating.
        try {
            if (ownDropHandler != null) {
                ownDropHandler.drop(event);
                // The hierarchy is refreshed only after the delegated drop returns normally, and
                // is skipped when no designer is available.
                ScreenLayoutDesigner screenLayoutDesigner = getScreenLayoutDesigner();
                if (screenLayoutDesigner != null) {
                    screenLayoutDesigner.getEditorTools().getComponentHierarchy().screenChanged();
                }
            }
        }
        catch (Exception e) {
            App.tryShowNotification("Layout error", "Could not drop that item there");
        }
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        Not itemSourceIsNotHierarchy = new Not(ItemSourceIsHierarchy.get());
        if (ownDropHandler != null) {
            // And takes only client-side criteria, so the delegate's criterion must be a
            // ClientSideCriterion or this cast throws.
            ClientSideCriterion ownCriterion = (ClientSideCriterion) ownDropHandler.getAcceptCriterion();

            // All three criteria must hold for the drop to be accepted.
            return new And(InheritedComponentInContainer.get(), ownCriterion, itemSourceIsNotHierarchy);
        }
        else {
            return new And(InheritedComponentInContainer.get(), itemSourceIsNotHierarchy);
        }
    }
}
