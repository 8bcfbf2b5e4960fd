/*
 * Places a dropped component into one cell of an editable grid layout. drop reads the hovered row,
 * column and drop location, and refuses a drop onto the exact centre of a cell that already holds
 * another component. It then gets the component from its source: moved within this grid, created
 * from the palette, taken from the hierarchy, or moved from another layout. An existing component
 * is removed from its old container before being added at the hovered column and row, with its
 * alignment carried over where one is known. The added component then becomes the active one.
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
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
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
        DDGridLayout.GridLayoutTargetDetails dropTargetData = (DDGridLayout.GridLayoutTargetDetails) event.getTargetDetails();

        EditableGridLayout target = (EditableGridLayout) dropTargetData.getTarget();

        final Component sourceComponent = event.getTransferable().getSourceComponent();

        Component component = null;
        int overRow = dropTargetData.getOverRow();
        int overColumn = dropTargetData.getOverColumn();
        HorizontalDropLocation horizontalDropLocation = dropTargetData.getHorizontalDropLocation();
        VerticalDropLocation verticalDropLocation = dropTargetData.getVerticalDropLocation();
        
        // TOP_LEFT is used unless the component arrives from this grid or from a layout that
        // supports alignment.
        Alignment alignment = Alignment.TOP_LEFT;
        
        // GridLayout looks cells up by column first, then row.
        Component overComponent = target.getComponent(overColumn, overRow);
        // The error needs all four conditions: the cell holds a real component, that component is
        // not the one being dragged, and the drop is at MIDDLE and CENTER. A drop near the edge of
        // an occupied cell passes this check.
        if (overComponent != null
                && !(overComponent instanceof LayoutPlaceHolder)
                && !(event.getTransferable() instanceof LayoutBoundTransferable
                        && ((LayoutBoundTransferable) event.getTransferable()).getComponent() == overComponent)
                && verticalDropLocation == VerticalDropLocation.MIDDLE
                && horizontalDropLocation == HorizontalDropLocation.CENTER) {
            App.showError("Layout error", "Could not drop that item there");
            return;
        }
        
        if (target == sourceComponent) {
            component = ((LayoutBoundTransferable) event.getTransferable()).getComponent();
            
            // Alignment is read before removal, while the component is still a child of the grid.
            alignment = target.getComponentAlignment(component);
            
            target.removeComponent(component);
        } else if (sourceComponent instanceof ComponentPaletteContent) {
            final ComponentIcon componentIcon = (ComponentIcon) event.getTransferable().getData("component");
            // Addon entries are built from their class name, and all other entries from their
            // component class and caption provider.
            if (componentIcon instanceof AddonComponentIcon) {
                String className = ((AddonComponentIcon) componentIcon).getClassName();

                component = ComponentInitializer.initializeAddon(className);
            } else {
                component = ComponentInitializer.createNewComponent(
                        componentIcon.getComponentClass(),
                        componentIcon.getLocCaptionProvider());
            }
        } else if (sourceComponent instanceof ComponentHierarchy) {
            component = (Component) event.getTransferable().getData("itemId");
            if (component == target) {
                return;
            }

            // Dropping a container into a grid nested inside it would make it its own ancestor, so
            // such drops return silently.
            Component parent = target.getParent();
            while (parent != null) {
                if (parent == component) {
                    return;
                }
                parent = parent.getParent();
            }

            if (sourceComponent instanceof ComponentContainer) {
                ((ComponentContainer) sourceComponent).removeComponent(component);
            }
        } else {
            // Any other kind of transferable cannot give a component, so an error is shown.
            if (!(event.getTransferable() instanceof LayoutBoundTransferable)) {
                App.showError("Layout error", "Could not drop that item there");
                return;
            }
            
            component = ((LayoutBoundTransferable) event.getTransferable()).getComponent();
            if (component == target) {
                return;
            }

            Component parent = target.getParent();
            while (parent != null) {
                if (parent == component) {
                    return;
                }
                parent = parent.getParent();
            }

            if (sourceComponent instanceof ComponentContainer) {
                ComponentContainer container = ((ComponentContainer) sourceComponent);
                // The alignment from the source layout is kept when that layout supports
                // alignment; otherwise TOP_LEFT stays.
                if (container instanceof Layout.AlignmentHandler) {
                    alignment = ((Layout.AlignmentHandler) container).getComponentAlignment(component);
                }
                container.removeComponent(component);
            }
        }

        if (component == null) {
            return;
        }

        target.addComponent(component, overColumn, overRow);
        // Alignment is set only after the component has been added to the grid.
        target.setComponentAlignment(component, alignment);

        setActiveComponent(component);
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        TargetDetailIs isEmpty = new TargetDetailIs("overEmpty", false);
        TargetDetailIs isPlaceholder = new TargetDetailIs("overClass", "com.telsaria.studio.ui.client.placeholder.LayoutPlaceHolderWidget");
        TargetDetailIs isMove = new TargetDetailIs("isMove", true);

        // The client accepts the drop when any one of these holds: the "overEmpty" detail equals
        // false, the "overClass" detail names the placeholder widget class, or the "isMove" detail
        // is true.
        return new Or(isEmpty, isPlaceholder, isMove);
    }
}
