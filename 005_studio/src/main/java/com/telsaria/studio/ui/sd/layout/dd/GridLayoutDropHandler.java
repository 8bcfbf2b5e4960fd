/*
 * Places a dragged component into the hovered cell of a drag-and-drop grid layout. drop gets the
 * component from one of four sources: the same grid for a move, the palette for a new component or
 * add-on, the component hierarchy, or another layout's transferable. Components coming from
 * another layout are removed from their old container first, and anything else is refused with a
 * notification. The client-side criterion lets a drop through when any one of its conditions
 * matches. drop still refuses centred drops onto an occupied cell before anything is removed.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.components.AddonComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.layouts.EditableGridLayout;
import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.Or;
import com.vaadin.event.dd.acceptcriteria.TargetDetailIs;
import com.vaadin.shared.ui.dd.HorizontalDropLocation;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Layout;

import fi.jasoft.dragdroplayouts.DDGridLayout;
import fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable;

public class GridLayoutDropHandler extends ScreenDesignDropHandler {

    @Override
    public void drop(DragAndDropEvent event) {
        DDGridLayout.GridLayoutTargetDetails details = (DDGridLayout.GridLayoutTargetDetails) event.getTargetDetails();
        EditableGridLayout layout = (EditableGridLayout) details.getTarget();
        Component source = event.getTransferable().getSourceComponent();

        int row = details.getOverRow();
        int column = details.getOverColumn();
        HorizontalDropLocation hloc = details.getHorizontalDropLocation();
        VerticalDropLocation vloc = details.getVerticalDropLocation();

        Component comp = null;
        // New components and components moved from the hierarchy keep this default; moves from
        // aligning layouts carry their old alignment over.
        Alignment oldAlignment = Alignment.TOP_LEFT;

        boolean reparented = false;

        // A centred drop on a cell holding a real component is refused before the component leaves
        // its source. A placeholder, an empty cell, an edge location or the moved component's own
        // cell is allowed through.
        Component overComponent = layout.getComponent(column, row);
        if (!(overComponent instanceof LayoutPlaceHolder) &&
                overComponent != null &&
                !(event.getTransferable() instanceof LayoutBoundTransferable
                        && ((LayoutBoundTransferable) event.getTransferable()).getComponent() == overComponent) &&
                vloc == VerticalDropLocation.MIDDLE &&
                hloc == HorizontalDropLocation.CENTER) {
            App.tryShowNotification("Layout error", "Could not drop that item there");
            return;
        }

        // A move inside the same grid removes the component first, so it is never in two cells and
        // its old cell can be reused.
        if (layout == source) {
            LayoutBoundTransferable transferable = (LayoutBoundTransferable) event.getTransferable();
            comp = transferable.getComponent();
            oldAlignment = layout.getComponentAlignment(comp);
            layout.removeComponent(comp);


        } else if (source instanceof ComponentPaletteContent) {
            Transferable transferable = event.getTransferable();
            ComponentIcon icon = (ComponentIcon) transferable.getData("component");
            // Add-on icons are built from their class name; all other icons are built from their
            // component class and caption provider.
            if (icon instanceof AddonComponentIcon) {
                comp = ComponentInitializer.initializeAddon(((AddonComponentIcon) icon).getClassName());
            } else {
                comp = ComponentInitializer.createNewComponent(icon.getComponentClass(), icon.getLocCaptionProvider());
            }

        } else if (source instanceof ComponentHierarchy) {
            comp = (Component) event.getTransferable().getData("itemId");

            if (comp == layout) return; //We can't drop a parent into its own child

            if (isAncestor(comp, layout)) return; //We can't drop a parent into its own child

            if (source instanceof ComponentContainer) {
                ComponentContainer sourceLayout = (ComponentContainer) source;
                reparented = true;
                sourceLayout.removeComponent(comp);
            }
        } else if (event.getTransferable() instanceof LayoutBoundTransferable) {
            LayoutBoundTransferable transferable = (LayoutBoundTransferable) event.getTransferable();
            comp = transferable.getComponent();

            if (comp == layout) return; //We can't drop a parent into its own child

            if (isAncestor(comp, layout)) return; //We can't drop a parent into its own child

            if (source instanceof ComponentContainer) {
                ComponentContainer sourceLayout = (ComponentContainer) source;
                reparented = true;

                // Only sources that manage alignment provide one; otherwise TOP_LEFT stays.
                if (sourceLayout instanceof Layout.AlignmentHandler)
                oldAlignment = ((Layout.AlignmentHandler)sourceLayout).getComponentAlignment(comp);
                sourceLayout.removeComponent(comp);
            }

        } else {
            App.tryShowNotification("Layout error", "Could not drop that item there");
            return;
        }

        // With no component from the chosen branch, the grid is left unchanged.
        if (comp == null) return;

        // The alignment is set after the add because it applies only to a component already in the
        // grid.
        layout.addComponent(comp, column, row);
        layout.setComponentAlignment(comp, oldAlignment);

        // The dropped component becomes the active component in the designer.
        setActiveComponent(comp);
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {

        // Matches when the client reports the overEmpty detail as false.
        TargetDetailIs overEmpty = new TargetDetailIs("overEmpty", false);
        // Matches when the hovered widget's class is the placeholder widget.
        TargetDetailIs overPlaceholder = new TargetDetailIs("overClass", "com.telsaria.studio.ui.client.placeholder.LayoutPlaceHolderWidget");
        TargetDetailIs allowMove = new TargetDetailIs("isMove", true);

        // Any one of the three matching details is enough for the client to accept the drop.
        return new Or(overEmpty, overPlaceholder, allowMove);
    }
}
