/*
 * Handles drops onto the screen designer's horizontal and vertical split panels. drop picks a
 * handler by the target's type. Each handler maps LEFT or TOP to the first slot and any other
 * location to the second, and refuses a slot that is already filled. It then fills the slot from
 * the same panel, the palette, the hierarchy tree or another drag-drop layout. The placed
 * component is returned so drop can make it active; refused drops return null and leave the
 * selection as it was.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.components.AddonComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.layouts.EditableHorizontalSplitPanel;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalSplitPanel;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.And;
import com.vaadin.event.dd.acceptcriteria.Not;
import com.vaadin.event.dd.acceptcriteria.Or;
import com.vaadin.event.dd.acceptcriteria.TargetDetailIs;
import com.vaadin.shared.ui.dd.HorizontalDropLocation;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Panel;

import fi.jasoft.dragdroplayouts.DDHorizontalSplitPanel.HorizontalSplitPanelTargetDetails;
import fi.jasoft.dragdroplayouts.DDVerticalSplitPanel.VerticalSplitPanelTargetDetails;
import fi.jasoft.dragdroplayouts.events.HorizontalLocationIs;
import fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable;
import fi.jasoft.dragdroplayouts.events.VerticalLocationIs;

public class SplitPanelDropHandler extends ScreenDesignDropHandler {

    @Override
    public void drop(DragAndDropEvent dropEvent) {
        Component component;
        // Any target that is not a HorizontalSplitPanel is handled as vertical, where it is cast
        // to EditableVerticalSplitPanel.
        if (dropEvent.getTargetDetails().getTarget() instanceof HorizontalSplitPanel) {
            component = handlDropInHorizontalSplitPanel(dropEvent);
        } else {
            component = handleDropInVerticalSplitPanel(dropEvent);
        }

        // Null means nothing was placed, so the active component stays as it was.
        if (component != null)
            setActiveComponent(component);
    }

    private Component handlDropInHorizontalSplitPanel(DragAndDropEvent dropEvent) {

        HorizontalSplitPanelTargetDetails targetDetails = (HorizontalSplitPanelTargetDetails) dropEvent
                .getTargetDetails();
        Component source = dropEvent.getTransferable().getSourceComponent();

        EditableHorizontalSplitPanel htarget = (EditableHorizontalSplitPanel) targetDetails.getTarget();

        HorizontalDropLocation dropLocation = targetDetails.getDropLocation();

        Component insertComponent = null;
        // This check runs before any source branch. A move within the same panel to a side that is
        // already filled is also refused, including dropping the first component back on LEFT.
        if ((dropLocation == HorizontalDropLocation.LEFT && htarget.getFirstComponent() != null)
                || (dropLocation == HorizontalDropLocation.RIGHT && htarget.getSecondComponent() != null)) {
            // Drop on occupied cell not allowed
            App.showError("Layout error", "Cannot add component to an occupied cell");
        } else if (source == htarget) {
            // Reordering inside same layout
            insertComponent = ((LayoutBoundTransferable) dropEvent.getTransferable()).getComponent();

            // Removing first empties the old slot. Example: the first component dropped on an
            // empty RIGHT side becomes the second component and leaves the first slot empty.
            htarget.removeComponent(insertComponent);
            if (dropLocation == HorizontalDropLocation.LEFT) {
                htarget.setFirstComponent(insertComponent);
            } else {
                htarget.setSecondComponent(insertComponent);
            }
        } else if (source instanceof ComponentPaletteContent) {
            ComponentIcon componentIcon = (ComponentIcon) dropEvent.getTransferable().getData(
                    "component");
            if (componentIcon instanceof AddonComponentIcon) {
                insertComponent = ComponentInitializer.initializeAddon(((AddonComponentIcon) componentIcon).getClassName());
            } else {
                insertComponent = ComponentInitializer.createNewComponent(componentIcon.getComponentClass(),
                        componentIcon.getLocCaptionProvider());
            }
            // Any location other than LEFT fills the second slot.
            if (dropLocation == HorizontalDropLocation.LEFT) {
                htarget.setFirstComponent(insertComponent);
            } else {
                htarget.setSecondComponent(insertComponent);
            }

        } else if (source instanceof ComponentHierarchy) {

            insertComponent = (Component) dropEvent.getTransferable()
                    .getData("itemId");
            // A Panel whose content is this split panel is refused, because placing it here would
            // make the panel contain itself.
            if (insertComponent instanceof Panel && ((Panel) insertComponent).getContent() == htarget)
                return null;
            ((ComponentContainer) insertComponent.getParent()).removeComponent(insertComponent);

            if (dropLocation == HorizontalDropLocation.LEFT) {
                htarget.setFirstComponent(insertComponent);
            } else {
                htarget.setSecondComponent(insertComponent);
            }

        } else if (dropEvent.getTransferable() instanceof LayoutBoundTransferable) {
            // Moving component via drag and drop

            insertComponent = ((LayoutBoundTransferable) dropEvent.getTransferable()).getComponent();

            // Dropping the panel on itself is ignored without a notice.
            if (insertComponent == htarget)
                return null;

            // As in the hierarchy branch, a Panel wrapping this split panel cannot go into it.
            if (insertComponent instanceof Panel && ((Panel) insertComponent).getContent() == htarget)
                return null;

            // Walks up from the target and refuses the drop if the dragged component is one of its
            // ancestors.
            Component parent = htarget.getParent();
            while (parent != null) {
                if (parent == insertComponent)
                    return null;
                parent = parent.getParent();
            }

            ((ComponentContainer) source).removeComponent(insertComponent);

            if (dropLocation == HorizontalDropLocation.LEFT) {
                htarget.setFirstComponent(insertComponent);
            } else {
                htarget.setSecondComponent(insertComponent);
            }
        }
        // Moving within same container is done
        else if (source != htarget) {
            // An unrecognised source gets a notice, and the method returns null.
            App.showError("Layout error", "Could not drop that item there");
        }
        // Stays null on the refused and error paths, so the caller selects nothing.
        return insertComponent;
    }

    private Component handleDropInVerticalSplitPanel(DragAndDropEvent dropEvent) {

        VerticalSplitPanelTargetDetails targetDetails = (VerticalSplitPanelTargetDetails) dropEvent
                .getTargetDetails();
        Component source = dropEvent.getTransferable().getSourceComponent();

        EditableVerticalSplitPanel target = (EditableVerticalSplitPanel) targetDetails.getTarget();

        VerticalDropLocation dropLocation = targetDetails.getDropLocation();

        Component insertComponent = null;
        // Same rules as the horizontal handler, with TOP as the first slot and BOTTOM or anything
        // else as the second.
        if ((dropLocation == VerticalDropLocation.TOP && target.getFirstComponent() != null)
                || (dropLocation == VerticalDropLocation.BOTTOM && target.getSecondComponent() != null)) {
            // Drop on occupied cell not allowed
            App.showError("Layout error", "Cannot add component to an occupied cell");
        } else if (source == target) {
            // Reordering inside same layout
            insertComponent = ((LayoutBoundTransferable) dropEvent.getTransferable()).getComponent();

            // Removing first frees the old slot before the component is placed in its new one.
            target.removeComponent(insertComponent);
            if (dropLocation == VerticalDropLocation.TOP) {
                target.setFirstComponent(insertComponent);
            } else {
                target.setSecondComponent(insertComponent);
            }
        } else if (dropEvent.getTransferable().getSourceComponent() instanceof ComponentPaletteContent) {
            ComponentIcon componentIcon = (ComponentIcon) dropEvent.getTransferable().getData(
                    "component");
            if (componentIcon instanceof AddonComponentIcon) {
                insertComponent = ComponentInitializer.initializeAddon(((AddonComponentIcon) componentIcon).getClassName());
            } else {
                insertComponent = ComponentInitializer.createNewComponent(componentIcon.getComponentClass(),
                        componentIcon.getLocCaptionProvider());
            }
            if (dropLocation == VerticalDropLocation.TOP) {
                target.setFirstComponent(insertComponent);
            } else {
                target.setSecondComponent(insertComponent);
            }

        } else if (dropEvent.getTransferable() instanceof LayoutBoundTransferable) {

            insertComponent = ((LayoutBoundTransferable) dropEvent.getTransferable()).getComponent();

            // Refuses dropping the panel into itself or into one of its own descendants.
            if (insertComponent == target)
                return null;

            // Refuses the drop if the dragged component is an ancestor of the target.
            Component parent = target.getParent();
            while (parent != null) {
                if (parent == insertComponent)
                    return null;
                parent = parent.getParent();
            }

            ((ComponentContainer) source).removeComponent(insertComponent);
            if (dropLocation == VerticalDropLocation.TOP) {
                target.setFirstComponent(insertComponent);
            } else {
                target.setSecondComponent(insertComponent);
            }

        } else if (source != target) {
            // An unrecognised source gets a notice, and the method returns null.
            App.showError("Layout error", "Could not drop that item there");
        }
        return insertComponent;
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        // Moves always pass. Other drops pass only when they are off both the horizontal centre
        // and the vertical middle, so a new component must land clearly on one side.
        TargetDetailIs isMoveCriterion = new TargetDetailIs("isMove", true);
        Not notTopCriterion = new Not(HorizontalLocationIs.CENTER);
        Not notMiddleCriterion = new Not(VerticalLocationIs.MIDDLE);
        And notTopMiddle = new And(notTopCriterion, notMiddleCriterion);
        return new Or(isMoveCriterion, notTopMiddle);
    }
}
