/*
 * Handles drops onto an editable grid layout in the screen designer. A drop on the center of a
 * cell occupied by something other than a placeholder or the dragged component itself is refused
 * up front. Otherwise the component is found by drag source and detached from its current
 * container. It is then added at the hovered column and row with its previous alignment, or
 * top-left for new components, and made active.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.DesignerComponentProcessor;
import com.telsaria.studio.ui.sd.layout.components.AddonComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.layouts.EditableGridLayout;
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
        DDGridLayout.GridLayoutTargetDetails targetDetails = (DDGridLayout.GridLayoutTargetDetails) event.getTargetDetails();
        EditableGridLayout target = (EditableGridLayout) targetDetails.getTarget();

        Component sourceComponent = event.getTransferable().getSourceComponent();

        int overRow = targetDetails.getOverRow();

        int overColumn = targetDetails.getOverColumn();

        Component component;

        DesignerComponentProcessor designerComponentProcessor = RootWindow.getInstance(target).getDesignerComponentProcessor();

        HorizontalDropLocation horizontalDropLocation = targetDetails.getHorizontalDropLocation();
        VerticalDropLocation verticalDropLocation = targetDetails.getVerticalDropLocation();

        Component oldComponent = null;

        // an occupied cell (other than a placeholder or the moved component's own cell) only
        // rejects drops onto its center, before the component leaves its source
        if (target.iterator().hasNext()) {
            // All conditions must hold to refuse: the cell holds a non-placeholder that is not the
            // dragged component, and the drop is middle-center; an edge drop on an occupied cell
            // goes on to add at that cell.
            if (target.getComponent(overColumn, overRow) != null && !(target.getComponent(overColumn, overRow) instanceof LayoutPlaceHolder) &&
                    !(event.getTransferable() instanceof LayoutBoundTransferable
                            && ((LayoutBoundTransferable) event.getTransferable()).getComponent() == target.getComponent(overColumn, overRow)) &&
                    verticalDropLocation == VerticalDropLocation.MIDDLE
                    &&
                    horizontalDropLocation == HorizontalDropLocation.CENTER
                    ) {

                CubaNotificationsManager.showNotification("Layout error", "Could not drop that item there");

                return;
            }
        }

        // New components get top-left; moves keep the alignment they had.
        Alignment alignment = Alignment.TOP_LEFT;
        // Move within this grid: the alignment is read before the component is removed, freeing
        // its old cell.
        if (target == sourceComponent) {
            component = ((LayoutBoundTransferable) event.getTransferable()).getComponent();
            alignment = target.getComponentAlignment(component);

            designerComponentProcessor.remove(component, target, true);
        } else if (sourceComponent instanceof ComponentPaletteContent) {
            ComponentIcon data = (ComponentIcon) event.getTransferable().getData("component");


            // Add-on icons are built from their class name, other icons from the icon itself.
            if (data instanceof AddonComponentIcon) {
                component = ComponentInitializer.initializeAddon(((AddonComponentIcon) data).getClassName());
            } else {
                component = ComponentInitializer.createNewComponent(data);
            }
        } else if (sourceComponent instanceof ComponentHierarchy) {
            // The hierarchy puts the dragged component itself in the transferable under "itemId".
            component = (Component) event.getTransferable().getData("itemId");

            if (component == target) return;

            // a component cannot be dropped into one of its own descendants
            for (Component p = target.getParent(); p != null; p = p.getParent()) {
                if (p == component)
                    return;
            }

            // A hierarchy item is detached only when the drag source is itself a container.
            if (sourceComponent instanceof ComponentContainer) {
                ComponentContainer source = (ComponentContainer) sourceComponent;
                designerComponentProcessor.remove(component, source, true);
            }
        } else if (event.getTransferable() instanceof LayoutBoundTransferable) {
            // Drag from another layout; the source's alignment is kept when it supports
            // alignments, read before the removal.
            component = ((LayoutBoundTransferable) event.getTransferable()).getComponent();
            if (component == target) return;
            for (Component p = target.getParent(); p != null; p = p.getParent()) {
                if (p == component)
                    return;
            }

            if (sourceComponent instanceof ComponentContainer) {
                ComponentContainer source = (ComponentContainer) sourceComponent;
                if (source instanceof Layout.AlignmentHandler) {
                    alignment = ((Layout.AlignmentHandler) source).getComponentAlignment(component);
                }
                designerComponentProcessor.remove(component, source, true);
            }
        } else {
            CubaNotificationsManager.showNotification("Layout error", "Could not drop that item there");
            return;
        }

        // If no component was obtained, nothing is added.
        if (component == null) return;

        // The component goes into the hovered cell, then gets the alignment chosen above.
        designerComponentProcessor.add(component, target, overColumn, overRow);
        target.setComponentAlignment(component, alignment);

        setActiveComponent(component);
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        // overNotEmpty matches when the hovered cell holds a component.
        TargetDetailIs overNotEmpty = new TargetDetailIs("overEmpty", false);

        // Matches when the hovered cell's widget is the layout placeholder, so placeholder cells
        // accept drops.
        TargetDetailIs overClass = new TargetDetailIs("overClass", "com.telsaria.studio.ui.client.placeholder.LayoutPlaceHolderWidget");
        TargetDetailIs isMove = new TargetDetailIs("isMove", true);
        // A drop is accepted when any one of the three details matches.
        return new Or(overNotEmpty, overClass, isMove);
    }
}
