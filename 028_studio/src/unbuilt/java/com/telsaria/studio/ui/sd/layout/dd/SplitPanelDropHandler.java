/*
 * Handles drops onto the designer's editable horizontal and vertical split panels. drop chooses
 * the horizontal or vertical handler from the target's class and selects whatever that handler
 * returns. Each handler first picks a cell from the drop location: LEFT or TOP means the first
 * cell, any other location the second. It refuses the drop if that cell is taken, then by source
 * kind moves or creates a component and adds it with a flag that is true for the first cell.
 * getAcceptCriterion accepts move drops anywhere and other drops only away from the centre.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.DesignerComponentProcessor;
import com.telsaria.studio.ui.sd.layout.components.AddonComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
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
    public void drop(DragAndDropEvent event) {
        Component addedComponent;
        if (event.getTargetDetails().getTarget() instanceof HorizontalSplitPanel) {
            addedComponent = handlDropInHorizontalSplitPanel(event);
        } else {
            addedComponent = handleDropInVerticalSplitPanel(event);
        }

        if (addedComponent != null) {
            setActiveComponent(addedComponent);
        }
    }

    /**
     * Returns the component put into the panel, or null when the drop was refused or ignored.
     */
    private Component handlDropInHorizontalSplitPanel(DragAndDropEvent event) {
        HorizontalSplitPanelTargetDetails target = (HorizontalSplitPanelTargetDetails) event.getTargetDetails();
        Component sourceComponent = event.getTransferable().getSourceComponent();

        EditableHorizontalSplitPanel splitPanel = (EditableHorizontalSplitPanel) target.getTarget();

        HorizontalDropLocation location = target.getDropLocation();
        Component addedComponent = null;

        DesignerComponentProcessor designerComponentProcessor = RootWindow.getInstance(splitPanel)
                .getDesignerComponentProcessor();
        // Every location other than LEFT, CENTER included, lands in the second cell, so the
        // occupancy check treats it as the second cell.
        if ((location == HorizontalDropLocation.LEFT && splitPanel.getFirstComponent() != null)
                || (location != HorizontalDropLocation.LEFT && splitPanel.getSecondComponent() != null)) {
            // The drop is refused when the chosen cell is occupied. addedComponent stays null, so
            // nothing gets selected.
            CubaNotificationsManager.showNotification("Layout error", "Cannot add component to an occupied cell");
        } else if (sourceComponent == splitPanel) {
            // Reordering inside the same panel: because the occupancy check passed, the target
            // cell is empty. For example, moving the first component with a RIGHT drop takes it
            // out of the first cell and adds it as the second.
            Component c = ((LayoutBoundTransferable) event.getTransferable()).getComponent();
            addedComponent = c;
            designerComponentProcessor.remove(c, splitPanel, false);
            designerComponentProcessor.add(c, splitPanel, (location == HorizontalDropLocation.LEFT));
        } else if (sourceComponent instanceof ComponentPaletteContent) {
            // A palette drag is created from its icon. Add-on icons are instantiated by class
            // name.
            ComponentIcon raw = (ComponentIcon) event.getTransferable().getData("component");

            if (raw instanceof AddonComponentIcon) {
                addedComponent = ComponentInitializer.initializeAddon(((AddonComponentIcon) raw)
                        .getClassName());
            } else {
                addedComponent = ComponentInitializer.createNewComponent(raw);
            }
            // Passing true for LEFT places the component in the first cell, and any other location
            // in the second.
            designerComponentProcessor.add(addedComponent, splitPanel, (location == HorizontalDropLocation.LEFT));
        } else if (sourceComponent instanceof ComponentHierarchy) {
            // The hierarchy supplies the component itself under "itemId".
            addedComponent = (Component) event.getTransferable().getData("itemId");

            if (addedComponent instanceof Panel && ((Panel) addedComponent).getContent() == splitPanel) {
                // a Panel cannot be dropped into its own content
                return null;
            }
            // a component cannot be dropped into itself or one of its own descendants
            for (Component p = splitPanel; p != null; p = p.getParent()) {
                // The walk starts at splitPanel itself, so dropping the panel into itself is
                // caught here as well.
                if (p == addedComponent) {
                    return null;
                }
            }
            // The old parent is read from the component, not from the drag source. The cast
            // assumes that parent is a ComponentContainer.
            ComponentContainer oldParent = (ComponentContainer) addedComponent.getParent();
            designerComponentProcessor.remove(addedComponent, oldParent, false);
            designerComponentProcessor.add(addedComponent, splitPanel, (location == HorizontalDropLocation.LEFT));
        } else if (event.getTransferable() instanceof LayoutBoundTransferable) {
            // moving a component from another layout
            addedComponent = ((LayoutBoundTransferable) event.getTransferable()).getComponent();

            // A panel dragged onto itself is ignored.
            if (addedComponent == splitPanel) {
                return null;
            }

            if (addedComponent instanceof Panel && ((Panel) addedComponent).getContent() == splitPanel) {
                // a Panel cannot be dropped into its own content
                return null;
            }

            if (splitPanel.getParent() != null) {
                Component parent = splitPanel.getParent();
                // Climbs from the panel's parent. A match means the dragged component contains
                // this panel.
                while (parent != null) {
                    if (parent == addedComponent) {
                        return null;
                    }
                    parent = parent.getParent();
                }
            }

            // For a layout-bound drag the source component is the layout the component is leaving.
            ComponentContainer oldParent = (ComponentContainer) sourceComponent;
            designerComponentProcessor.remove(addedComponent, oldParent, false);
            designerComponentProcessor.add(addedComponent, splitPanel, (location == HorizontalDropLocation.LEFT));
        } else if (sourceComponent != splitPanel) {
            CubaNotificationsManager.showNotification("Layout error", "Could not drop that item there");
        }
        return addedComponent;
    }

    /**
     * Works like the horizontal handler with TOP as the first cell. A drag from the component
     * hierarchy is handled only when its transferable is a LayoutBoundTransferable.
     */
    private Component handleDropInVerticalSplitPanel(DragAndDropEvent event) {
        VerticalSplitPanelTargetDetails target = (VerticalSplitPanelTargetDetails) event.getTargetDetails();
        Component sourceComponent = event.getTransferable().getSourceComponent();

        EditableVerticalSplitPanel splitPanel = ((EditableVerticalSplitPanel) target.getTarget());

        VerticalDropLocation location = target.getDropLocation();
        Component addedComponent = null;

        DesignerComponentProcessor designerComponentProcessor = RootWindow.getInstance(splitPanel)
                .getDesignerComponentProcessor();

        // TOP checks the first cell; BOTTOM, MIDDLE and anything else check the second.
        if ((location == VerticalDropLocation.TOP && splitPanel.getFirstComponent() != null)
                || (location != VerticalDropLocation.TOP && splitPanel.getSecondComponent() != null)) {
            CubaNotificationsManager.showNotification("Layout error", "Cannot add component to an occupied cell");
        } else if (sourceComponent == splitPanel) {
            // Reorder within this panel: the component is detached and re-added to the empty cell
            // chosen by location.
            Component c = ((LayoutBoundTransferable) event.getTransferable()).getComponent();
            addedComponent = c;
            designerComponentProcessor.remove(c, splitPanel, false);
            designerComponentProcessor.add(c, splitPanel, (location == VerticalDropLocation.TOP));
        } else if (event.getTransferable().getSourceComponent() instanceof ComponentPaletteContent) {
            ComponentIcon raw = (ComponentIcon) event.getTransferable().getData("component");

            if (raw instanceof AddonComponentIcon) {
                addedComponent = ComponentInitializer.initializeAddon(((AddonComponentIcon) raw)
                        .getClassName());
            } else {
                addedComponent = ComponentInitializer.createNewComponent(raw);
            }
            // true places the new component in the top cell, and false in the bottom cell.
            designerComponentProcessor.add(addedComponent, splitPanel, (location == VerticalDropLocation.TOP));
        } else if (event.getTransferable() instanceof LayoutBoundTransferable) {
            // moving a component from another layout
            addedComponent = ((LayoutBoundTransferable) event.getTransferable()).getComponent();

            if (addedComponent == splitPanel) {
                return null;
            }

            // Walks up from the panel's parent. If the dragged component is found there, it would
            // end up inside itself, so the drop is dropped.
            Component parent = splitPanel.getParent();
            while (parent != null) {
                if (parent == addedComponent) {
                    return null;
                }
                parent = parent.getParent();
            }

            // The drag source is taken as the component's old parent.
            ComponentContainer oldParent = (ComponentContainer) sourceComponent;
            designerComponentProcessor.remove(addedComponent, oldParent, false);
            designerComponentProcessor.add(addedComponent, splitPanel, (location == VerticalDropLocation.TOP));
        } else if (sourceComponent != splitPanel) {
            CubaNotificationsManager.showNotification("Layout error", "Could not drop that item there");
        }
        return addedComponent;
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        // A drop whose "isMove" target detail is true is accepted at any location. Any other drop
        // must be neither horizontal CENTER nor vertical MIDDLE.
        TargetDetailIs moveCriterion = new TargetDetailIs("isMove", true);

        return new Or(
                moveCriterion,
                new And(
                        new Not(HorizontalLocationIs.CENTER),
                        new Not(VerticalLocationIs.MIDDLE)
                )
        );
    }
}
