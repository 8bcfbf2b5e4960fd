/*
 * Wraps the drop handler that a component already has so drops on it go through the screen
 * designer. drop first refuses tree drops over items that UiHelper does not allow inserting into.
 * It then sends palette items whose class is a NoGuiComponent to the component hierarchy's
 * handler. Any other drop goes to the wrapped handler, after which the hierarchy is told the
 * screen changed. The accept criterion adds InheritedComponentInContainer and a refusal of
 * hierarchy-sourced items to the wrapped handler's criterion.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.dd.criterions.InheritedComponentInContainer;
import com.telsaria.studio.ui.sd.layout.dd.criterions.ItemSourceIsHierarchy;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.util.UiHelper;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.DropTarget;
import com.vaadin.event.dd.TargetDetails;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.And;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.event.dd.acceptcriteria.Not;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Tree;

public class GenericComponentDropHandler extends ScreenDesignDropHandler {

    /**
     * Captured once in the constructor; null when the component is not a DropTarget, and then only
     * NoGuiComponent drops have any effect.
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
        TargetDetails targetDetails = event.getTargetDetails();
        if (targetDetails instanceof Tree.TreeTargetDetails) {
            Object itemIdOver = ((Tree.TreeTargetDetails) targetDetails).getItemIdOver();
            // Tree drops over a component that UiHelper refuses are dropped silently.
            if (itemIdOver instanceof Component && !UiHelper.allowInsert(((Component) itemIdOver))) {
                return;
            }
        }

        // True means the drop was consumed as a NoGuiComponent and must not reach the wrapped
        // handler.
        boolean b = processNoGuiComponent(event);
        if (b) return;

        try {
            if (ownDropHandler != null) {
                ownDropHandler.drop(event);

                // The hierarchy is refreshed only after the wrapped handler returns without an
                // exception.
                ScreenLayoutDesigner screenLayoutDesigner = getScreenLayoutDesigner();
                if (screenLayoutDesigner != null) {
                    screenLayoutDesigner.getEditorTools().getComponentHierarchy().screenChanged();
                }
            }
        } catch (Exception ignored) {
            // Any exception from the wrapped handler becomes a notification instead of
            // propagating.
            CubaNotificationsManager.showNotification("Layout error", "Could not drop that item there");
        }
    }

    /**
     * Returns true once a palette item's class is a NoGuiComponent and a designer exists, even if
     * the hierarchy's handler is not a ComponentHierarchyDropHandler and nothing is created.
     */
    private boolean processNoGuiComponent(DragAndDropEvent event) {
        if (!(event.getTransferable().getSourceComponent() instanceof ComponentPaletteContent)) {
            return false;
        }

        Object data = event.getTransferable().getData("component");
        if (!(data instanceof ComponentIcon) || ((ComponentIcon) data).getComponentClass() == null) {
            return false;
        }

        Class componentClass = ((ComponentIcon) data).getComponentClass();
        if (!NoGuiComponent.class.isAssignableFrom(componentClass)) {
            return false;
        }

        ScreenLayoutDesigner screenLayoutDesigner = getScreenLayoutDesigner();
        if (screenLayoutDesigner == null)
            return false;

        DropHandler dropHandler = screenLayoutDesigner.getEditorTools().getComponentHierarchy().getDropHandler();

        if (dropHandler instanceof ComponentHierarchyDropHandler) {
            // The target is cast to a container because the no-gui component is registered against
            // it.
            ComponentContainer target = (ComponentContainer) event.getTargetDetails().getTarget();
            ComponentIcon icon = (ComponentIcon) event.getTransferable().getData("component");
            Component newComponent = ComponentInitializer.createNewComponent(icon);
            ((ComponentHierarchyDropHandler) dropHandler).processNoGuiComponent(target, newComponent);
        }

        return true;
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        // Items dragged from the hierarchy are refused by every criterion this method returns.
        Not notHierarchyInserting = new Not(ItemSourceIsHierarchy.get());
        if (ownDropHandler != null) {
            // The wrapped criterion is cast to ClientSideCriterion so it can be combined in And.
            ClientSideCriterion acceptCriterion = (ClientSideCriterion) ownDropHandler.getAcceptCriterion();
            return new And(InheritedComponentInContainer.get(),
                    acceptCriterion,
                    notHierarchyInserting
            );
        } else {
            return new And(InheritedComponentInContainer.get(), notHierarchyInserting);
        }
    }
}
