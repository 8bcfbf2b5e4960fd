/*
 * Handles drops onto a drag-and-drop accordion in the screen layout designer, where a tab's middle
 * band is refused. drop picks a branch by where the drag started: a palette Tab icon creates a new
 * tab, a Tab item from the hierarchy is moved in, and a Tab dragged from this or another accordion
 * is repositioned through dropForAccordion. TOP places the tab before the hovered one and BOTTOM
 * places it after. When a component was chosen, it ends up selected in the accordion, and the
 * accordion becomes the editor's active component.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.layouts.EditableAccordion;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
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

public class AccordionDropHandler implements DropHandler {
    /**
     * New tabs and tabs from the hierarchy are added here, while reorders go through the hovered
     * tab's parent Accordion.
     */
    private final DDAccordion accordion;

    public AccordionDropHandler(DDAccordion accordion) {
        this.accordion = accordion;
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        // Refuses drops on the middle band of a tab, so placements are made above or below the
        // hovered tab.
        return new Not(VerticalLocationIs.MIDDLE);
    }

    @Override
    public void drop(DragAndDropEvent event) {
        // Both casts assume the handler sits on an EditableAccordion that reports accordion target
        // details; any other target throws ClassCastException.
        final AccordionTargetDetails targetDetails = (AccordionTargetDetails)event.getTargetDetails();
        final EditableAccordion target = (EditableAccordion)targetDetails.getTarget();
        final Component sourceComponent = event.getTransferable().getSourceComponent();

        final Component overComponent = targetDetails.getOverComponent();
        // Stays null when nothing was chosen, which skips the selection step at the end.
        Component toInsert = null;

        final VerticalDropLocation dropLocation = targetDetails.getDropLocation();
        if (sourceComponent instanceof ComponentPaletteContent) {
            final ComponentIcon ci = (ComponentIcon) event.getTransferable().getData("component");
            final int overIndex = targetDetails.getOverIndex();
            // Only Tab icons are handled; any other palette component leaves toInsert null and the
            // drop does nothing.
            if (ci.getComponentClass() == Tab.class) {
                toInsert = ComponentInitializer.initializeComponent(ci.getComponentClass());
                // Container tabs are stretched to fill the accordion's content area.
                if (toInsert instanceof ComponentContainer)
                    toInsert.setSizeFull();
                TabSheet.Tab tab;
                // Example: over the tab at index 2, TOP inserts at 2 and BOTTOM at 3; any other
                // location appends at the end.
                if (dropLocation == VerticalDropLocation.TOP) {
                    tab = accordion.addTab(toInsert, "Tab", null, overIndex);
                } else if (dropLocation == VerticalDropLocation.BOTTOM) {
                    tab = accordion.addTab(toInsert, "Tab", null, overIndex + 1);
                } else {
                    tab = accordion.addTab(toInsert, "Tab", null);
                }
                accordion.setSelectedTab(tab.getComponent());
            }
        } else if (sourceComponent instanceof ComponentHierarchy) {
            toInsert = (Component) event.getTransferable().getData("itemId");

            if (toInsert instanceof Tab) {
                // not within if
                Component parent = accordion;
                while (parent != null) {
                    if (parent == toInsert) {
                        return;
                    }

                    parent = parent.getParent();
                }

                // Only a source that is itself a container can release the item before it is
                // re-added.
                if (sourceComponent instanceof ComponentContainer) {
                    ((ComponentContainer)sourceComponent).removeComponent(toInsert);
                }
                final int overIndex = targetDetails.getOverIndex();
                // Unlike the palette branch there is no append fallback: a location other than TOP
                // or BOTTOM adds nothing.
                if (dropLocation == VerticalDropLocation.TOP) {
                    accordion.addTab(toInsert, "Tab", null, overIndex);
                } else if (dropLocation == VerticalDropLocation.BOTTOM) {
                    accordion.addTab(toInsert, "Tab", null, overIndex + 1);
                }
            }

        } else if (sourceComponent == accordion) {
            // Reorder within this accordion: the transferable carries the dragged tab itself.
            toInsert = ((LayoutBoundTransferable) event.getTransferable()).getComponent();
            // The guard ensures that the Tab and Accordion casts in this call succeed.
            if (toInsert(overComponent, toInsert))
                dropForAccordion((Tab)toInsert, (Tab)overComponent, dropLocation, (Accordion)overComponent.getParent(), (Accordion)toInsert.getParent());
        } else {
            // A component dragged in from another layout; the accordion itself and non-Tab
            // components are ignored.
            toInsert = ((LayoutBoundTransferable) event.getTransferable()).getComponent();

            if (toInsert == target)
                return;

            if (!(toInsert instanceof Tab))
                return;

            if (toInsert(overComponent, toInsert))
                dropForAccordion((Tab)toInsert, (Tab)overComponent, dropLocation, (Accordion)overComponent.getParent(), (Accordion)toInsert.getParent());
        }

        // Runs for every branch that set toInsert and did not return early.
        if (toInsert != null) {
            accordion.setSelectedTab(toInsert);
            ScreenLayoutDesigner.getCurrent(accordion).getEditorTools().setActiveComponent(accordion);
        }
    }

    /**
     * Returns true only when the dragged and hovered components are both Tabs directly inside
     * Accordions.
     */
    private boolean toInsert(final Component overComponent, final Component toInsert) {
        return toInsert instanceof Tab &&
                overComponent instanceof Tab &&
                overComponent.getParent() instanceof Accordion &&
                toInsert.getParent() instanceof Accordion;
    }

    /**
     * Moves draggedTab out of sourceLayout and next to overtab in targetLayout, keeping its
     * caption; the two layouts may be the same accordion.
     */
    private void dropForAccordion(Tab draggedTab, Tab overtab, VerticalDropLocation dropLocation, Accordion targetLayout, Accordion sourceLayout) {
        if (dropLocation == VerticalDropLocation.MIDDLE) {
            // dropping onto the middle of a tab does nothing
        } else {
            // Both positions are read before the removal, which would shift later indices.
            // Example: tabs A B C D, A dropped at BOTTOM of C gives targetIndex 2, dragIndex 0,
            // newIndex 3, then 2 after the same-layout correction, giving B C A D.
            int targetIndex = getComponentPos(overtab, targetLayout);
            int dragIndex = getComponentPos(draggedTab, sourceLayout);
            sourceLayout.removeComponent(draggedTab);
            int newIndex;
            if (dropLocation == VerticalDropLocation.TOP) {
                newIndex = targetIndex;
            } else {
                newIndex = targetIndex + 1;
            }
            // Counted after the removal, so count is the append position and the fallback for any
            // out-of-range newIndex.
            int count = targetLayout.getComponentCount();
            // removing the dragged tab shifts the later positions down by one
            if (targetLayout == sourceLayout && dragIndex < newIndex) newIndex--;
            targetLayout.addTab(draggedTab, draggedTab.getCaption(), null , (newIndex >= 0 && newIndex <= count) ? newIndex : count);
        }
    }


    /**
     * Index of component in the layout's iteration order; if it is absent, the result equals the
     * component count, one past the end.
     */
    private int getComponentPos(Tab component, Accordion layout) {
        int result = 0;
        for ( Component c : layout ) {
            if (c == component) return result;
            result++;
        }
        return result;
    }
}
