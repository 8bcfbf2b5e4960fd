/*
 * Inserts a component into a horizontal or vertical ordered layout in the designer, at an index
 * derived from the hovered slot and the drop location. The component comes from the same layout,
 * the palette, the hierarchy, or another drag-and-drop layout. Removal from its source happens
 * first, and its alignment is carried over where the source reports one. The index is then
 * adjusted in order: it is advanced past the hovered slot, pulled back onto a placeholder, and
 * shifted down when a move within this layout removed an earlier component. Finally the component
 * becomes the editor's active component.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.layout.components.AddonComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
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

import fi.jasoft.dragdroplayouts.DDHorizontalLayout;
import fi.jasoft.dragdroplayouts.DDVerticalLayout;
import fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable;

public class OrderedLayoutDropHandler implements DropHandler {
    @Override
    public void drop(DragAndDropEvent event) {
        final TargetDetails targetDetails = event.getTargetDetails();
        // Assumes the handler sits on an ordered layout; the horizontal and vertical target detail
        // types are the only ones whose index is read.
        final AbstractOrderedLayout target = (AbstractOrderedLayout)targetDetails.getTarget();
        final Component sourceComponent = event.getTransferable().getSourceComponent();

        // The check is on the drag source, not on the component being dropped.
        if ((target instanceof SelectiveContainer) && !((SelectiveContainer)target).canContain(sourceComponent))
            return;

        // Stays 0 when the target details are neither horizontal nor vertical.
        int overCoord = 0;
        if (targetDetails instanceof DDHorizontalLayout.HorizontalLayoutTargetDetails)
            overCoord = ((DDHorizontalLayout.HorizontalLayoutTargetDetails)targetDetails).getOverIndex();
        else if (targetDetails instanceof DDVerticalLayout.VerticalLayoutTargetDetails)
            overCoord = ((DDVerticalLayout.VerticalLayoutTargetDetails)targetDetails).getOverIndex();

        Component toInsert = null;
        Alignment alignment = Alignment.TOP_LEFT;
        // Stays -1 unless the component was taken out of this same layout, which turns off the
        // remove correction.
        int removedIndex = -1;

        // Example: dragging A from A B C D to the bottom of C (index 2) gives 2 + 1 - 1 = 2, so
        // the result is B C A D.
        if (target == sourceComponent) {
            toInsert = ((LayoutBoundTransferable) event.getTransferable()).getComponent();
            if (sourceComponent instanceof Layout.AlignmentHandler) {
                alignment = ((Layout.AlignmentHandler)sourceComponent).getComponentAlignment(toInsert);
            }
            // Read before removal so the later correction knows where the component was.
            removedIndex = target.getComponentIndex(toInsert);
            target.removeComponent(toInsert);
        } else if (sourceComponent instanceof ComponentPaletteContent) {
            final ComponentIcon ci = (ComponentIcon) event.getTransferable().getData("component");
            if (ci instanceof AddonComponentIcon) {
                toInsert = ComponentInitializer.initializeAddon(((AddonComponentIcon)ci).getClassName());
            } else {
               toInsert = ComponentInitializer.initializeComponent(ci.getComponentClass());
            }
            // A new part that is not suitable for this layout is discarded before being added
            // anywhere.
            if ((toInsert instanceof InternalPart) && !((InternalPart)toInsert).isSuitableFor(target)) {
                return;
            }
        } else if (sourceComponent instanceof ComponentHierarchy) {
            toInsert = (Component) event.getTransferable().getData("itemId");

            if (toInsert == target)
                return;

            if ((toInsert instanceof InternalPart) && !((InternalPart)toInsert).isSuitableFor(target)) {
                return;
            }

            // not within if
            Component parent = target.getParent();
            while (parent != null) {
                if (parent == toInsert) {
                    return;
                }

                parent = parent.getParent();
            }

            // Only a source that is itself a container can release the item.
            if (sourceComponent instanceof ComponentContainer) {
                ((ComponentContainer)sourceComponent).removeComponent(toInsert);
            }
        } else if (event.getTransferable() instanceof LayoutBoundTransferable) {
            toInsert = ((LayoutBoundTransferable) event.getTransferable()).getComponent();

            if (toInsert == target)
                return;

            if ((toInsert instanceof InternalPart) && !((InternalPart)toInsert).isSuitableFor(target)) {
                return;
            }

            // not within if
            Component parent = target.getParent();
            while (parent != null) {
                if (parent == toInsert) {
                    return;
                }

                parent = parent.getParent();
            }
            if (sourceComponent instanceof ComponentContainer) {
                ComponentContainer container = (ComponentContainer)sourceComponent;
                if (container instanceof Layout.AlignmentHandler) {
                    // Keeps the component's alignment from its old layout when that layout
                    // supports alignments.
                    alignment = ((Layout.AlignmentHandler)container).getComponentAlignment(toInsert);
                }
                container.removeComponent(toInsert);
            }
        } else {
            // Drags from any other kind of source are refused with a tray message.
            App.showGlobalTrayMessage("Layout error", "Could not drop that item there");
            return;
        }

        if (targetDetails instanceof DDHorizontalLayout.HorizontalLayoutTargetDetails) {
            HorizontalDropLocation dropLocation = ((DDHorizontalLayout.HorizontalLayoutTargetDetails)targetDetails).getDropLocation();
            // A drop in the centre or right part of a slot inserts after it; left inserts before
            // it.
            if (dropLocation == HorizontalDropLocation.CENTER || dropLocation == HorizontalDropLocation.RIGHT)
                overCoord++;
        }

        if (targetDetails instanceof DDVerticalLayout.VerticalLayoutTargetDetails) {
            VerticalDropLocation dropLocation = ((DDVerticalLayout.VerticalLayoutTargetDetails)targetDetails).getDropLocation();
            // Middle or bottom inserts after the hovered slot; top inserts before it.
            if (dropLocation == VerticalDropLocation.MIDDLE || dropLocation == VerticalDropLocation.BOTTOM)
                overCoord++;
        }

        Component overComponent = null;
        if (targetDetails instanceof DDHorizontalLayout.HorizontalLayoutTargetDetails)
            overComponent = ((DDHorizontalLayout.HorizontalLayoutTargetDetails)targetDetails).getOverComponent();
        else if (targetDetails instanceof DDVerticalLayout.VerticalLayoutTargetDetails)
            overComponent = ((DDVerticalLayout.VerticalLayoutTargetDetails)targetDetails).getOverComponent();
        // placeholder correction
        if (overComponent instanceof LayoutPlaceHolder) {
            // Undoes the centre or middle advance so the component takes the placeholder's index.
            // Example: a placeholder at index 1 gives 1 + 1 - 1 = 1; the placeholder is not
            // removed here.
            overCoord--;
        }

        // remove correction: only needed when the component was taken out before the insert point.
        if (removedIndex >= 0 && removedIndex < overCoord)
            overCoord--;

        // A negative index appends at the end instead.
        if (overCoord >= 0)
            target.addComponent(toInsert, overCoord);
        else
            target.addComponent(toInsert);

        // Applies the alignment carried from the source, or TOP_LEFT for palette and hierarchy
        // drops.
        target.setComponentAlignment(toInsert, alignment);

        ScreenLayoutDesigner.getCurrent(target).getEditorTools().setActiveComponent(toInsert);
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        // Accepts a drop that is horizontally centred or vertically in the middle only over a
        // placeholder widget; drops at the edges of a slot are always accepted.
        TargetDetailIs overPlaceholder = new TargetDetailIs("overClass", "com.telsaria.studio.ui.client.placeholder.LayoutPlaceHolderWidget");
        TargetDetailIs horizontalOk = new TargetDetailIs("hdetail", HorizontalDropLocation.CENTER.toString());
        TargetDetailIs verticalOk = new TargetDetailIs("vdetail", VerticalDropLocation.MIDDLE.toString());
        Or commonOkCriterion = new Or(horizontalOk, verticalOk );
        return new Or(new And(overPlaceholder, commonOkCriterion), new Not(commonOkCriterion));
    }
}
