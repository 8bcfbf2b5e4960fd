/*
 * Inserts a dragged component into a drag-and-drop horizontal or vertical layout at a computed
 * index. drop first reads the hovered index, then gets the component from the same layout, the
 * palette, the hierarchy or another layout, running containment checks before taking anything from
 * its source. It then turns the drop location into an insertion index, corrects that index for the
 * removed component and for placeholders, and inserts the component with its old or default
 * alignment. The client criterion only lets centred drops through when they are over a
 * placeholder.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.components.AddonComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.vaadin.event.Transferable;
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

import fi.jasoft.dragdroplayouts.DDHorizontalLayout;
import fi.jasoft.dragdroplayouts.DDVerticalLayout;
import fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable;

public class OrderedLayoutDropHandler extends ScreenDesignDropHandler {

    @Override
    public void drop(DragAndDropEvent event) {
        TargetDetails details = event.getTargetDetails();
        ComponentContainer layout = (ComponentContainer) details.getTarget();
        Component source = event.getTransferable().getSourceComponent();

        // Stays 0 when the details are from neither a horizontal nor a vertical drag-and-drop
        // layout.
        int idx = 0;
        if (details instanceof DDHorizontalLayout.HorizontalLayoutTargetDetails) {
            idx = ((DDHorizontalLayout.HorizontalLayoutTargetDetails) details).getOverIndex();
        } else if (details instanceof DDVerticalLayout.VerticalLayoutTargetDetails){
            idx = ((DDVerticalLayout.VerticalLayoutTargetDetails) details).getOverIndex();
        }
        Component comp = null;
        Alignment oldAlignment = Alignment.TOP_LEFT;
        // Position a reordered component had before its removal, or -1 for any other source.
        int oldIdx = -1;

        // For a reorder, the component is removed first; its old slot is accounted for below.
        if (layout == source) { //reordering

            LayoutBoundTransferable transferable = (LayoutBoundTransferable) event.getTransferable();
            comp = transferable.getComponent();
            // Alignment and index are read before removal, since both are lost once the component
            // leaves the layout.
            if (source instanceof Layout.AlignmentHandler)
                oldAlignment = ((Layout.AlignmentHandler) source).getComponentAlignment(comp);

            if (layout instanceof AbstractOrderedLayout)
                oldIdx = ((AbstractOrderedLayout) layout).getComponentIndex(comp);

            layout.removeComponent(comp);
        } else if (source instanceof ComponentPaletteContent) {
            Transferable transferable = event.getTransferable();
            ComponentIcon icon = (ComponentIcon) transferable.getData("component");
            if (icon instanceof AddonComponentIcon) {
                comp = ComponentInitializer.initializeAddon(((AddonComponentIcon) icon).getClassName());
            } else {
                comp = ComponentInitializer.createNewComponent(icon.getComponentClass(), icon.getLocCaptionProvider());
            }

            // A palette Tab dropped on a Tab goes into that Tab's parent, so tabs are added
            // alongside it rather than inside it; the checks below then apply to the parent.
            if (layout instanceof Tab && comp instanceof Tab) {
                layout = (ComponentContainer) layout.getParent();
            }

            // A refused palette component is simply discarded, since it was never added anywhere.
            if (layout instanceof SelectiveContainer) {
                if (!((SelectiveContainer) layout).canContain(comp)) return;
            }
            if (comp instanceof InternalPart) {
                if (!((InternalPart) comp).isSuitableFor(layout)) return;
            }

        } else if (source instanceof ComponentHierarchy) {
            comp = (Component) event.getTransferable().getData("itemId");

            if (comp == layout) return; //We can't drop a parent into its own child

            // These checks run before the component is removed from its source, so a refused drop
            // leaves the source as it was.
            if (layout instanceof SelectiveContainer) {
                if (!((SelectiveContainer) layout).canContain(comp)) return;
            }
            if (comp instanceof InternalPart) {
                if (!((InternalPart) comp).isSuitableFor(layout)) return;
            }

            if (isAncestor(comp, layout)) return; //We can't drop a parent into its own child

            // The component is detached only when the hierarchy source is itself a container.
            if (source instanceof ComponentContainer) {
                ComponentContainer sourceLayout = (ComponentContainer) source;
                sourceLayout.removeComponent(comp);
            }
        } else if (event.getTransferable() instanceof LayoutBoundTransferable) {
            LayoutBoundTransferable transferable = (LayoutBoundTransferable) event.getTransferable();
            comp = transferable.getComponent();

            if (comp == layout) return; //We can't drop a parent into its own child

            if (layout instanceof SelectiveContainer) {
                if (!((SelectiveContainer) layout).canContain(comp)) return;
            }
            if (comp instanceof InternalPart) {
                if (!((InternalPart) comp).isSuitableFor(layout)) return;
            }

            if (isAncestor(comp, layout)) return; //We can't drop a parent into its own child

            if (source instanceof ComponentContainer) {
                ComponentContainer sourceLayout = (ComponentContainer) source;
                // Only sources that manage alignment provide one; otherwise TOP_LEFT stays.
                if (sourceLayout instanceof Layout.AlignmentHandler)
                    oldAlignment = ((Layout.AlignmentHandler) sourceLayout).getComponentAlignment(comp);
                sourceLayout.removeComponent(comp);
            }

        } else {
            // Any other kind of source is refused with a notification and nothing changes.
            App.tryShowNotification("Layout error", "Could not drop that item there");
            return;
        }

        // CENTER and RIGHT insert after the hovered component and LEFT before it, so hovering
        // index 2 at RIGHT gives 3.
        if (details instanceof DDHorizontalLayout.HorizontalLayoutTargetDetails) {
            HorizontalDropLocation loc = ((DDHorizontalLayout.HorizontalLayoutTargetDetails) details).getDropLocation();
            if (loc == HorizontalDropLocation.CENTER ||
                    loc == HorizontalDropLocation.RIGHT) {
                        idx++;
            }

        }
        // MIDDLE and BOTTOM insert after the hovered component and TOP before it.
        if (details instanceof DDVerticalLayout.VerticalLayoutTargetDetails) {
            VerticalDropLocation loc = ((DDVerticalLayout.VerticalLayoutTargetDetails) details).getDropLocation();
            if (loc == VerticalDropLocation.MIDDLE ||
                    loc == VerticalDropLocation.BOTTOM) {
                        idx++;
            }
        }

        // A reordered component that sat before the insertion point was removed above, so the
        // components after it moved down by one.
        if (oldIdx >= 0 && oldIdx < idx) {
            // Example in A,B,C,D, dragging A (oldIdx 0) to the BOTTOM of C (index 2): idx is 3,
            // becomes 2, and inserting into B,C,D gives B,C,A,D.
            idx--;
        }

        Component overComponent = null;
        if (details instanceof DDHorizontalLayout.HorizontalLayoutTargetDetails) {
            overComponent = ((DDHorizontalLayout.HorizontalLayoutTargetDetails) details).getOverComponent();
        } else if (details instanceof DDVerticalLayout.VerticalLayoutTargetDetails) {
            overComponent = ((DDVerticalLayout.VerticalLayoutTargetDetails) details).getOverComponent();
        }

        // Pulls the insert back one slot over a placeholder: a centred drop on a placeholder at
        // index 1 gives 2 and then 1, so the component goes in at the placeholder's own index,
        // ahead of it.
        if (overComponent instanceof LayoutPlaceHolder) {
            idx--;
        }

        // A negative index, such as a TOP drop on a placeholder at index 0 giving -1, or a layout
        // that is not ordered, appends the component at the end.
        if (idx >= 0 && layout instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) layout).addComponent(comp, idx);
        } else {
            layout.addComponent(comp);
        }
        // Alignment is applied only to ordered layouts, after the component is in them.
        if (layout instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) layout).setComponentAlignment(comp, oldAlignment);
        }

        setActiveComponent(comp);
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {

        TargetDetailIs overPlaceholder = new TargetDetailIs("overClass", "com.telsaria.studio.ui.client.placeholder.LayoutPlaceHolderWidget");

        // Detail values are compared as the enum constants' string forms.
        TargetDetailIs isCenter = new TargetDetailIs("hdetail", HorizontalDropLocation.CENTER.toString());
        TargetDetailIs isMiddle = new TargetDetailIs("vdetail", VerticalDropLocation.MIDDLE.toString());

        final Or centered = new Or(isCenter, isMiddle);

        // Accepts a drop that is centred on either axis only when it is over a placeholder, and
        // accepts any drop that is centred on neither axis.
        return new Or(new And(
                overPlaceholder,
                centered), new Not(
                centered
            ));
    }
}
