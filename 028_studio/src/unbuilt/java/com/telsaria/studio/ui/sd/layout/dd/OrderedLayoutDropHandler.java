/*
 * Handles drops onto the designer's horizontal and vertical drag-and-drop ordered layouts. drop
 * first decides what kind of source the drag came from: a reorder inside the same layout, a new
 * component from the palette, an item from the component hierarchy, or a component dragged out of
 * another layout. Each kind is checked and detached from its old parent through the root window's
 * DesignerComponentProcessor. The insertion index is then worked out from the drop location, and
 * the component is added, aligned and made active. getAcceptCriterion lets the client refuse
 * centre drops unless they land over a layout placeholder.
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
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.TargetDetails;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.And;
import com.vaadin.event.dd.acceptcriteria.Not;
import com.vaadin.event.dd.acceptcriteria.Or;
import com.vaadin.event.dd.acceptcriteria.TargetDetailIs;
import com.vaadin.shared.ui.dd.HorizontalDropLocation;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Layout;

import fi.jasoft.dragdroplayouts.DDHorizontalLayout.HorizontalLayoutTargetDetails;
import fi.jasoft.dragdroplayouts.DDVerticalLayout.VerticalLayoutTargetDetails;
import fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable;

public class OrderedLayoutDropHandler extends ScreenDesignDropHandler {

    @Override
    public void drop(DragAndDropEvent event) {
        TargetDetails targetDetails = event.getTargetDetails();
        ComponentContainer target = (ComponentContainer) targetDetails.getTarget();

        Component sourceComponent = event.getTransferable().getSourceComponent();
        Component component;

        // The processor belongs to the target's root window, and it does every removal and
        // addition made during this drop.
        DesignerComponentProcessor designerComponentProcessor = RootWindow.getInstance(target)
                .getDesignerComponentProcessor();

        // targetIndex can be -1 if the component is added before all the
        // components in the layout
        int targetIndex = 0;
        // getOverIndex is the index of the component under the cursor. Any other kind of target
        // details leaves the index at 0.
        if (targetDetails instanceof HorizontalLayoutTargetDetails) {
            targetIndex = ((HorizontalLayoutTargetDetails) targetDetails).getOverIndex();
        } else if (targetDetails instanceof VerticalLayoutTargetDetails) {
            targetIndex = ((VerticalLayoutTargetDetails) targetDetails).getOverIndex();
        }

        // TOP_LEFT stays in place for new palette and hierarchy components. Only the reorder
        // branch and the cross-layout branch copy the alignment the component had before.
        Alignment originalAlignment = Alignment.TOP_LEFT;
        // Position the reordered component had before its removal, or -1 for any other source.
        int originalIndex = -1;
        // The source is this same layout, so the drop reorders it. The transferable is cast to
        // LayoutBoundTransferable without a check.
        if (target == sourceComponent) {
            // dropping component at a different index in the layout
            component = ((LayoutBoundTransferable) event.getTransferable()).getComponent();

            if (sourceComponent instanceof Layout.AlignmentHandler) {
                originalAlignment = ((Layout.AlignmentHandler) sourceComponent).getComponentAlignment(component);
            }

            if (target instanceof AbstractOrderedLayout) {
                originalIndex = ((AbstractOrderedLayout) target).getComponentIndex(component);
            }

            // Removal comes before reinsertion. The index correction further down relies on the
            // component already being gone from target.
            designerComponentProcessor.remove(component, target, true);
        } else if (sourceComponent instanceof ComponentPaletteContent) {
            // The palette puts its ComponentIcon under the "component" key. Add-on icons are
            // created from their class name.
            ComponentIcon raw = (ComponentIcon) event.getTransferable().getData("component");

            if (raw instanceof AddonComponentIcon) {
                component = ComponentInitializer.initializeAddon(((AddonComponentIcon) raw).getClassName());
            } else {
                component = ComponentInitializer.createNewComponent(raw);
            }

            // a new tab dropped onto a tab goes into the parent of that tab
            if (target instanceof Tab && component instanceof Tab) {
                // The cast assumes the tab's parent is a ComponentContainer. The
                // SelectiveContainer and InternalPart checks below then test that parent, not the
                // tab.
                target = (ComponentContainer) target.getParent();
            }

            if (target instanceof SelectiveContainer && !((SelectiveContainer) target).canContain(component)) {
                return;
            }

            if (component instanceof InternalPart && !((InternalPart) component).isSuitableFor(target)) {
                return;
            }

        } else if (sourceComponent instanceof ComponentHierarchy) {
            // The hierarchy passes the component itself under the "itemId" key.
            component = (Component) event.getTransferable().getData("itemId");

            // Dropping a component onto itself is ignored.
            if (component == target) {
                return;
            }

            if (target instanceof SelectiveContainer && !((SelectiveContainer) target).canContain(component)) {
                return;
            }

            if (component instanceof InternalPart && !((InternalPart) component).isSuitableFor(target)) {
                return;
            }

            // a component cannot be dropped into one of its own descendants
            if (target.getParent() != null) {
                Component parent = target.getParent();
                // The walk starts at target's parent because component == target was already ruled
                // out. Together these cover target and all of its ancestors.
                while (parent != null) {
                    if (parent == component) {
                        return;
                    }

                    parent = parent.getParent();
                }
            }

            // The component is detached here only when the drag source is a container.
            if (sourceComponent instanceof ComponentContainer) {
                designerComponentProcessor.remove(component, (ComponentContainer) sourceComponent, true);
            }
        } else if (event.getTransferable() instanceof LayoutBoundTransferable) {
            // The component is coming from a different drag-and-drop layout, and sourceComponent
            // is that layout.
            component = ((LayoutBoundTransferable) event.getTransferable()).getComponent();

            if (component == target) {
                return;
            }

            if (target instanceof SelectiveContainer && !((SelectiveContainer) target).canContain(component)) {
                return;
            }

            if (component instanceof InternalPart && !((InternalPart) component).isSuitableFor(target)) {
                return;
            }

            // a component cannot be dropped into one of its own descendants
            if (target.getParent() != null) {
                Component parent = target.getParent();
                while (parent != null) {
                    if (parent == component) {
                        return;
                    }

                    parent = parent.getParent();
                }
            }

            if (sourceComponent instanceof ComponentContainer) {
                ComponentContainer oldParent = (ComponentContainer) sourceComponent;

                // The component keeps the alignment it had in its old layout.
                if (oldParent instanceof Layout.AlignmentHandler) {
                    originalAlignment = ((Layout.AlignmentHandler) oldParent).getComponentAlignment(component);
                }
                designerComponentProcessor.remove(component, oldParent, true);
            }
        } else {
            // An unrecognised source shows a notification and adds nothing.
            CubaNotificationsManager.showNotification("Layout error", "Could not drop that item there");
            return;
        }

        if (targetDetails instanceof HorizontalLayoutTargetDetails) {
            HorizontalDropLocation hDropLocation = ((HorizontalLayoutTargetDetails) targetDetails).getDropLocation();
            // CENTER or RIGHT inserts after the component under the cursor. With over index 2,
            // RIGHT gives 3 and LEFT stays at 2.
            if (hDropLocation == HorizontalDropLocation.CENTER || hDropLocation == HorizontalDropLocation.RIGHT) {
                targetIndex++;
            }
        }

        if (targetDetails instanceof VerticalLayoutTargetDetails) {
            VerticalDropLocation vDropLocation = ((VerticalLayoutTargetDetails) targetDetails).getDropLocation();
            // Same rule on the vertical axis: MIDDLE or BOTTOM moves the insertion point one past
            // the hovered component.
            if (vDropLocation == VerticalDropLocation.MIDDLE || vDropLocation == VerticalDropLocation.BOTTOM) {
                targetIndex++;
            }
        }

        // A reordered component that sat before the insertion point was removed above, so the
        // components after it shifted down by one.
        if (originalIndex >= 0 && originalIndex < targetIndex) {
            // Take A,B,C,D and drag B (originalIndex 1) to BOTTOM of D (over index 3, so 4). After
            // removal D sits at 2, so 4 becomes 3 and B ends up last.
            targetIndex--;
        }

        Component overComponent = null;
        if (targetDetails instanceof HorizontalLayoutTargetDetails) {
            overComponent = ((HorizontalLayoutTargetDetails) targetDetails).getOverComponent();
        } else if (targetDetails instanceof VerticalLayoutTargetDetails) {
            overComponent = ((VerticalLayoutTargetDetails) targetDetails).getOverComponent();
        }

        if (overComponent instanceof LayoutPlaceHolder) {
            // Over a placeholder the index is lowered by one. A LEFT drop on a placeholder at 0
            // gives -1, which leads to the plain add below.
            targetIndex--;
        }

        // A negative index, or a target that is not an AbstractOrderedLayout (for example the
        // parent taken from a Tab), falls back to the add call without an index.
        if (targetIndex >= 0 && target instanceof AbstractOrderedLayout) {
            designerComponentProcessor.add(component, target, targetIndex);
        } else {
            designerComponentProcessor.add(component, target);
        }

        // Alignment can only be set on ordered layouts, so other targets skip this step.
        if (target instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) target).setComponentAlignment(component, originalAlignment);
        }

        setActiveComponent(component);
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        TargetDetailIs overPlaceholder = new TargetDetailIs("overClass",
                "com.telsaria.studio.ui.client.placeholder.LayoutPlaceHolderWidget");

        TargetDetailIs hDropLocationCenter = new TargetDetailIs("hdetail", HorizontalDropLocation.CENTER.toString());
        TargetDetailIs vDropLocationMiddle = new TargetDetailIs("vdetail", VerticalDropLocation.MIDDLE.toString());
        Or centerOrMiddle = new Or(hDropLocationCenter, vDropLocationMiddle);

        return new Or(
                new And(
                        overPlaceholder,
                        centerOrMiddle
                ),
                new Not(centerOrMiddle)
        );
    }
}
