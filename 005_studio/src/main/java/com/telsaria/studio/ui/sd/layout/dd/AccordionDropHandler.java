/*
 * Handles drops onto a drag-and-drop accordion in the screen designer, where every accepted item
 * is a Tab. drop picks one of four sources: the palette creates a new Tab, the component hierarchy
 * moves an existing Tab, the accordion itself reorders its tabs, and any other layout moves a Tab
 * in from another accordion. Insertion positions come from the hovered tab's index, with BOTTOM
 * meaning one past it. Whenever a branch leaves sourceItemId non-null, that component is selected
 * and the accordion becomes the active component.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.layouts.EditableAccordion;
import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.Not;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.TabSheet;

import fi.jasoft.dragdroplayouts.DDAccordion;
import fi.jasoft.dragdroplayouts.details.AccordionTargetDetails;
import fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable;
import fi.jasoft.dragdroplayouts.events.VerticalLocationIs;

import java.util.Iterator;

public class AccordionDropHandler extends ScreenDesignDropHandler {
    /**
     * Accordion given at construction; every insertion and selection goes to it, while drop reads
     * its own target separately from the event details.
     */
    private final DDAccordion accordion;

    public AccordionDropHandler(DDAccordion acc) {
        this.accordion = acc;
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {

        // Only drops above or below a tab header pass on the client, so a drop in the middle of a
        // header never reaches drop.
        return new Not(VerticalLocationIs.MIDDLE);
    }

    @Override
    public void drop(DragAndDropEvent event) {

        AccordionTargetDetails details = (AccordionTargetDetails) event.getTargetDetails();
        EditableAccordion acc = (EditableAccordion) details.getTarget();
        Component source = event.getTransferable().getSourceComponent();
        Component targetItemId = details.getOverComponent();
        Component sourceItemId = null;

        VerticalDropLocation location = details.getDropLocation();


        if (source instanceof ComponentPaletteContent) {
            Transferable transferable = event.getTransferable();
            ComponentIcon icon = (ComponentIcon) transferable.getData("component");

            // Index of the hovered tab: TOP inserts before it and BOTTOM after it, so hovering
            // index 2 at BOTTOM inserts at 3.
            int idx = details.getOverIndex();
            // Only Tab icons are handled here; any other palette item leaves sourceItemId null, so
            // nothing is added or selected.
            if (icon.getComponentClass() == Tab.class) {
                sourceItemId = ComponentInitializer.createNewComponent(icon.getComponentClass(),icon.getLocCaptionProvider());
                if (sourceItemId instanceof ComponentContainer) {
                    //Container components by default take 100% width and height
                    sourceItemId.setSizeFull();
                }

                TabSheet.Tab tab;
                if (location == VerticalDropLocation.TOP) {
                    tab = accordion.addTab(sourceItemId, "Tab",null, idx);
                } else if (location == VerticalDropLocation.BOTTOM) {
                    tab = accordion.addTab(sourceItemId, "Tab",null,idx + 1);
                } else {
                    // Any location other than TOP or BOTTOM appends the new tab at the end.
                    tab = accordion.addTab(sourceItemId, "Tab",null);
                }
                accordion.setSelectedTab(tab.getComponent());
            }

        } else if (source instanceof ComponentHierarchy) {
            sourceItemId = (Component) event.getTransferable().getData("itemId");
            if (sourceItemId instanceof Tab) {

                if (isAncestor(sourceItemId, accordion)) return; //We can't drop a parent into its own child

                // The tab is detached from the hierarchy source only when that source is itself a
                // container.
                if (source instanceof ComponentContainer ) {
                    ComponentContainer sourceLayout = (ComponentContainer) source;

                    sourceLayout.removeComponent(sourceItemId);
                }

                int idx = details.getOverIndex();

                if (location == VerticalDropLocation.TOP) {
                    accordion.addTab(sourceItemId, "Tab",null, idx);
                } else if (location == VerticalDropLocation.BOTTOM) {
                    accordion.addTab(sourceItemId, "Tab",null,idx + 1);
                }
            }
        } else if (source == accordion) { //reordering
            LayoutBoundTransferable transferable = (LayoutBoundTransferable) event.getTransferable();

            sourceItemId = transferable.getComponent();

            // Both components must be Tabs whose parents are Accordions; otherwise nothing moves,
            // though the selection step below still runs.
            if (toInsert(targetItemId, sourceItemId)) {
                dropForAccordion((Tab) sourceItemId, (Tab) targetItemId, location,
                        (Accordion) targetItemId.getParent(), (Accordion) sourceItemId.getParent());
            }
        } else {
            LayoutBoundTransferable transferable = (LayoutBoundTransferable) event.getTransferable();

            sourceItemId = transferable.getComponent();

            // The target accordion itself cannot be dropped into itself.
            if (sourceItemId == acc) return; //We can't drop a parent into its own child

            if (!(sourceItemId instanceof Tab)) return;

            if (toInsert(targetItemId, sourceItemId)) {
                dropForAccordion((Tab) sourceItemId, (Tab) targetItemId, location,
                        (Accordion) targetItemId.getParent(), (Accordion) sourceItemId.getParent());
            }
        }

        if (sourceItemId != null) {
            accordion.setSelectedTab(sourceItemId);
            setActiveComponent(accordion);
        }
    }

    /**
     * True only when both components are Tabs and both parents are Accordions, which makes the
     * casts passed to dropForAccordion valid.
     */
    private boolean toInsert(Component targetItemId, Component sourceItemId) {
        return sourceItemId instanceof Tab && targetItemId instanceof Tab &&
                targetItemId.getParent() instanceof Accordion && sourceItemId.getParent() instanceof Accordion;
    }

    /**
     * Finds the target's index in the new parent and the source's index in the old one, then
     * removes the source and re-adds it with its own caption. Example in one accordion A,B,C,D,
     * dragging A (index 0) to the BOTTOM of C (index 2): pos is 3, drops to 2 because A sat before
     * it, and inserting into B,C,D gives B,C,A,D.
     */
    private void dropForAccordion(Tab sourceItemId, Tab targetItemId,
                                 VerticalDropLocation location, Accordion parent, Accordion oldParent) {
        if (location == VerticalDropLocation.MIDDLE) return;

        int targetPos = getComponentPos(targetItemId, parent);

        int sourcePos = getComponentPos(sourceItemId, oldParent);

        oldParent.removeComponent(sourceItemId);


        int pos = location == VerticalDropLocation.TOP ? targetPos : targetPos + 1;
        // The count is taken after the removal, so a pos outside 0 to count makes the tab go at
        // the end.
        int componentCount = parent.getComponentCount();

        if (oldParent == parent && sourcePos < pos) {
            pos--;
        }

        parent.addTab(sourceItemId, sourceItemId.getCaption(),null,
                pos >= 0 && pos <= componentCount ? pos : componentCount);
    }

    /**
     * Linear scan over the parent's children by identity; when the tab is not found, the result
     * equals the number of children.
     */
    private int getComponentPos(Tab targetItemId, Accordion parent) {
        int targetPos = 0;

        Iterator<Component> iter = parent.iterator();
        while (iter.hasNext()) {
            if (iter.next() == targetItemId)
                break;
            targetPos++;
        }

        return targetPos;
    }
}
