/*
 * Places components dropped onto the designer's editable split panels. drop chooses the horizontal
 * or vertical path by target type. Each path reads the drop location, refuses a half that is
 * already filled, and then places the dragged component. That component can be moved within the
 * same panel, created new from the palette, moved from another drag-drop layout, or, on the
 * horizontal path only, taken from the component hierarchy tree. Each path returns the placed
 * component, or null when nothing was placed, and drop makes a returned component active in the
 * editor tools. getAcceptCriterion limits which locations may receive a drop at all.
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
import com.vaadin.event.Transferable;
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

import fi.jasoft.dragdroplayouts.DDHorizontalSplitPanel;
import fi.jasoft.dragdroplayouts.DDVerticalSplitPanel;
import fi.jasoft.dragdroplayouts.events.HorizontalLocationIs;
import fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable;
import fi.jasoft.dragdroplayouts.events.VerticalLocationIs;

public class SplitPanelDropHandler extends ScreenDesignDropHandler {

    @Override
    public void drop(DragAndDropEvent event) {
        Component comp;
        // Any target that is not a HorizontalSplitPanel takes the vertical path, whose casts
        // assume vertical split panel target details.
        if (event.getTargetDetails().getTarget() instanceof HorizontalSplitPanel) {
            comp = handlDropInHorizontalSplitPanel(event);
        } else {
            comp = handleDropInVerticalSplitPanel(event);
        }
        // A null result means the drop was refused or found no matching source, so the active
        // component stays as it was.
        if (comp != null) {
            setActiveComponent(comp);
        }
    }

    private Component handlDropInHorizontalSplitPanel(DragAndDropEvent event) {
        DDHorizontalSplitPanel.HorizontalSplitPanelTargetDetails details =
                (DDHorizontalSplitPanel.HorizontalSplitPanelTargetDetails) event.getTargetDetails();
        Component source = event.getTransferable().getSourceComponent();
        EditableHorizontalSplitPanel panel = (EditableHorizontalSplitPanel) details.getTarget();
        HorizontalDropLocation location = details.getDropLocation();
        Component comp = null;
        // Only LEFT goes to the first half. Every other location, including CENTER when a move is
        // accepted, goes to the second half and is checked against it.
        if ((location == HorizontalDropLocation.LEFT && panel.getFirstComponent() != null)
                || (location != HorizontalDropLocation.LEFT && panel.getSecondComponent() != null)) {
            // For example, a drop at RIGHT while the second half is filled only shows this
            // message, and comp stays null.
            App.tryShowNotification("Layout error", "Cannot add component to an occupied cell");
        } else {
            // A drag inside the same panel can only come from the other half, because the target
            // half passed the emptiness check. The component is removed before it is set in its
            // new half.
            if (source == panel) {
                LayoutBoundTransferable transferable = (LayoutBoundTransferable) event.getTransferable();
                comp = transferable.getComponent();
                panel.removeComponent(comp);
                if (location == HorizontalDropLocation.LEFT) {
                    panel.setFirstComponent(comp);
                } else {
                    panel.setSecondComponent(comp);
                }
            } else if (source instanceof ComponentPaletteContent) {
                Transferable transferable = event.getTransferable();
                // Palette drags carry the icon under the "component" key. Add-on icons are
                // instantiated by class name, and all others from their component class and
                // caption provider.
                ComponentIcon icon = (ComponentIcon) transferable.getData("component");
                if (icon instanceof AddonComponentIcon) {
                    comp = ComponentInitializer.initializeAddon(((AddonComponentIcon) icon).getClassName());
                } else {
                    comp = ComponentInitializer.createNewComponent(icon.getComponentClass(),
                            icon.getLocCaptionProvider());
                }
                if (location == HorizontalDropLocation.LEFT) {
                    panel.setFirstComponent(comp);
                } else {
                    panel.setSecondComponent(comp);
                }
            } else if (source instanceof ComponentHierarchy) {
                // Hierarchy drags carry the dragged component itself under the "itemId" key.
                comp = (Component) event.getTransferable().getData("itemId");
                if (comp instanceof Panel) {
                    Panel p = (Panel) comp;
                    // A Panel whose content is this split panel would end up inside its own child,
                    // so the drop is ignored without a message.
                    if (p.getContent() == panel) return null;
                }
                ((ComponentContainer) comp.getParent()).removeComponent(comp);
                if (location == HorizontalDropLocation.LEFT) {
                    panel.setFirstComponent(comp);
                } else {
                    panel.setSecondComponent(comp);
                }
            } else if (event.getTransferable() instanceof LayoutBoundTransferable) {
                LayoutBoundTransferable transferable = (LayoutBoundTransferable) event.getTransferable();
                comp = transferable.getComponent();

                // Dropping the split panel onto itself is ignored.
                if (comp == panel)
                    return null;

                if (comp instanceof Panel) {
                    Panel p = (Panel) comp;
                    if (p.getContent() == panel)
                        return null;
                }

                // refuse to drop a component into one of its own descendants
                // For example, if comp is a layout that contains this split panel, the walk up
                // from the panel reaches comp and the drop is refused.
                if (isAncestor(comp, panel))
                    return null;

                ((ComponentContainer) source).removeComponent(comp);
                // Once the component is detached from its source layout, the location picks the
                // half, with LEFT as the first half and every other location as the second.
                if (location == HorizontalDropLocation.LEFT) {
                    panel.setFirstComponent(comp);
                } else {
                    panel.setSecondComponent(comp);
                }
            } else if (source != panel) {
                App.tryShowNotification("Layout error", "Could not drop that item there");
            }
        }
        return comp;
    }

    /**
     * This is the vertical counterpart. It has no separate ComponentHierarchy branch, and it
     * refuses a drop of the panel onto itself or into one of its own descendants.
     */
    private Component handleDropInVerticalSplitPanel(DragAndDropEvent event) {
        // A hierarchy drag here is handled by whichever later branch its transferable and source
        // match.
        DDVerticalSplitPanel.VerticalSplitPanelTargetDetails details =
                (DDVerticalSplitPanel.VerticalSplitPanelTargetDetails) event.getTargetDetails();
        Component source = event.getTransferable().getSourceComponent();
        EditableVerticalSplitPanel panel = (EditableVerticalSplitPanel) details.getTarget();
        VerticalDropLocation location = details.getDropLocation();
        Component comp = null;
        // Only TOP goes to the first half. Every other location goes to the second half and is
        // checked against it.
        if ((location == VerticalDropLocation.TOP && panel.getFirstComponent() != null)
                || (location != VerticalDropLocation.TOP && panel.getSecondComponent() != null)) {
            App.tryShowNotification("Layout error", "Cannot add component to an occupied cell");
        } else {
            if (source == panel) {
                LayoutBoundTransferable transferable = (LayoutBoundTransferable) event.getTransferable();
                comp = transferable.getComponent();
                panel.removeComponent(comp);
                if (location == VerticalDropLocation.TOP) {
                    panel.setFirstComponent(comp);
                } else {
                    panel.setSecondComponent(comp);
                }
            } else if (event.getTransferable().getSourceComponent() instanceof ComponentPaletteContent) {
                Transferable transferable = event.getTransferable();
                ComponentIcon icon = (ComponentIcon) transferable.getData("component");
                if (icon instanceof AddonComponentIcon) {
                    comp = ComponentInitializer.initializeAddon(((AddonComponentIcon) icon).getClassName());
                } else {
                    comp = ComponentInitializer.createNewComponent(icon.getComponentClass(),
                            icon.getLocCaptionProvider());
                }
                if (location == VerticalDropLocation.TOP) {
                    panel.setFirstComponent(comp);
                } else {
                    panel.setSecondComponent(comp);
                }
            } else if (event.getTransferable() instanceof LayoutBoundTransferable) {
                LayoutBoundTransferable transferable = (LayoutBoundTransferable) event.getTransferable();
                comp = transferable.getComponent();
                // Dropping the split panel onto itself is ignored.
                if (comp == panel) return null;

                // refuse to drop a component into one of its own descendants
                if (isAncestor(comp, panel))
                    return null;

                ((ComponentContainer) source).removeComponent(comp);
                // TOP fills the first half, and BOTTOM or MIDDLE fill the second.
                if (location == VerticalDropLocation.TOP) {
                    panel.setFirstComponent(comp);
                } else {
                    panel.setSecondComponent(comp);
                }
            } else if (source != panel) {
                App.tryShowNotification("Layout error", "Could not drop that item there");
            }
        }
        return comp;
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        // A move, meaning the isMove target detail is true, is accepted at any location. Any other
        // drop is accepted only when it is neither horizontally CENTER nor vertically MIDDLE, so
        // for example a palette drop in the exact centre is rejected before it reaches drop.
        TargetDetailIs isMove = new TargetDetailIs("isMove", Boolean.valueOf(true));
        return new Or(
                isMove,
                new And(
                        new Not(HorizontalLocationIs.CENTER),
                        new Not(VerticalLocationIs.MIDDLE)
                )
        );
    }
}
