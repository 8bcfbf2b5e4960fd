/*
 * Handles drops onto a drag-and-drop accordion in the screen designer. A drop can create a new tab
 * from the palette, move a tab picked in the component hierarchy, or reorder tabs dragged from
 * this or another accordion. drop picks a branch by drag source and turns the hovered tab index
 * plus a top or bottom location into an insert position. All adds and removes go through the root
 * window's DesignerComponentProcessor. dropForAccordion does the reordering, using getComponentPos
 * to find indexes, and the dropped component is then selected and made active.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.DesignerComponentProcessor;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.layouts.EditableAccordion;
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
     * The accordion that tabs are added to and selected in; the event's own target is used only
     * for the ancestor check and the RootWindow lookup.
     */
    private final DDAccordion accordion;

    public AccordionDropHandler(DDAccordion accordion) {
        this.accordion = accordion;
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        // Drops on the middle of a tab are refused, so a drop lands above or below the hovered
        // tab.
        return new Not(VerticalLocationIs.MIDDLE);
    }

    @Override
    public void drop(DragAndDropEvent event) {
        AccordionTargetDetails targetDetails = (AccordionTargetDetails) event.getTargetDetails();
        EditableAccordion target = (EditableAccordion) targetDetails.getTarget();

        Component sourceComponent = event.getTransferable().getSourceComponent();

        Component overComponent = targetDetails.getOverComponent();
        // Set by whichever branch runs; it stays null when a palette item is not a Tab, which
        // skips the selection at the end.
        Component component = null;

        VerticalDropLocation dropLocation = targetDetails.getDropLocation();

        // The processor is looked up from the root window that holds the target, so every add and
        // remove goes through the same designer instance.
        DesignerComponentProcessor designerComponentProcessor = RootWindow.getInstance(target).getDesignerComponentProcessor();
        if (sourceComponent instanceof ComponentPaletteContent) {
            ComponentIcon data = (ComponentIcon) event.getTransferable().getData("component");

            int overIndex = targetDetails.getOverIndex();
            // Only palette items whose class is Tab are handled here; any other palette item adds
            // nothing.
            if (data.getComponentClass() == Tab.class) {
                component = ComponentInitializer.createNewComponent(data);
                // A container tab is stretched to fill the accordion's content area.
                if (component instanceof ComponentContainer) {
                    component.setSizeFull();
                }

                TabSheet.Tab tab;

                // TOP inserts at the hovered index and BOTTOM right after it, so hovering index 2
                // gives 2 or 3; any other location passes -1.
                if (dropLocation == VerticalDropLocation.TOP) {
                    tab = designerComponentProcessor.addTab(component, accordion, "Tab", overIndex);
                } else if (dropLocation == VerticalDropLocation.BOTTOM) {
                    tab = designerComponentProcessor.addTab(component, accordion, "Tab", overIndex + 1);
                } else {
                    tab = designerComponentProcessor.addTab(component, accordion, "Tab", -1);
                }

                // Opens the newly created tab so it is visible after the drop.
                accordion.setSelectedTab(tab.getComponent());
            }
        } else if (sourceComponent instanceof ComponentHierarchy) {
            // The hierarchy puts the dragged component itself in the transferable under "itemId".
            component = (Component) event.getTransferable().getData("itemId");

            if (component instanceof Tab) {
                // a tab cannot be dropped into one of its own descendants
                for (Component p = target.getParent(); p != null; p = p.getParent()) {
                    if (p == component)
                        return;
                }

                // The tab is detached from its current container before being added here, so it is
                // not held by two parents.
                if (component.getParent() instanceof ComponentContainer) {
                    ComponentContainer source = (ComponentContainer) component.getParent();
                    designerComponentProcessor.remove(component, source, true);

                }

                // Unlike the palette branch, a location that is neither TOP nor BOTTOM adds
                // nothing here.
                int overIndex = targetDetails.getOverIndex();

                if (dropLocation == VerticalDropLocation.TOP) {
                    designerComponentProcessor.addTab(component, accordion, "Tab", overIndex);
                } else if (dropLocation == VerticalDropLocation.BOTTOM) {
                    designerComponentProcessor.addTab(component, accordion, "Tab", overIndex + 1);
                }
            }
        } else if (sourceComponent == accordion) {
            // Reordering inside this accordion; the layout-bound transferable carries the dragged
            // tab.
            component = ((LayoutBoundTransferable) event.getTransferable()).getComponent();
            // toInsert guarantees both components are Tabs whose parents are Accordions, which
            // makes the casts on the next line hold.
            if (toInsert(overComponent, component)) {
                dropForAccordion(designerComponentProcessor, (Tab) component, (Tab) overComponent, dropLocation, (Accordion) overComponent.getParent(), (Accordion) component.getParent());
            }
        } else {
            // Drag from another drag-and-drop layout, such as a different accordion.
            component = ((LayoutBoundTransferable) event.getTransferable()).getComponent();
            // Dropping the accordion onto itself is ignored.
            if (component == target) return;

            if (!(component instanceof Tab))
                return;

            if (toInsert(overComponent, component)) {
                dropForAccordion(designerComponentProcessor, (Tab) component, (Tab) overComponent, dropLocation, (Accordion) overComponent.getParent(), (Accordion) component.getParent());
            }
        }

        // Opens the dropped tab and makes the accordion the active component in the designer.
        if (component != null) {
            accordion.setSelectedTab(component);
            setActiveComponent(accordion);
        }
    }

    /**
     * True only when both components are Tabs and both sit directly in an Accordion;
     * dropForAccordion relies on this for its casts.
     */
    private boolean toInsert(Component overComponent, Component component) {
        return component instanceof Tab && overComponent instanceof Tab
                && overComponent.getParent() instanceof Accordion
                && component.getParent() instanceof Accordion;
    }

    /**
     * Moves a tab by removing it from its accordion and re-adding it at the index derived from the
     * hovered tab; a MIDDLE location does nothing.
     */
    private void dropForAccordion(DesignerComponentProcessor designerComponentProcessor, Component component, Component overComponent,
                                  VerticalDropLocation dropLocation, Accordion targetAccordion, Accordion sourceAccordion) {

        if (dropLocation == VerticalDropLocation.MIDDLE) {
            return;
        }

        // Both positions are read before the removal, while the tabs are still in place.
        int overPos = getComponentPos(overComponent, targetAccordion);
        int pos = getComponentPos(component, sourceAccordion);

        designerComponentProcessor.remove(component, sourceAccordion, false);

        // TOP takes the hovered tab's slot and BOTTOM the slot after it.
        int to = dropLocation == VerticalDropLocation.TOP ? overPos : overPos + 1;

        // Read after the removal, so a move within one accordion counts one tab fewer.
        int componentCount = targetAccordion.getComponentCount();

        // removing the tab from the same accordion shifts the later positions
        if (sourceAccordion == targetAccordion) {
            // Example: tabs A,B,C,D, moving A (pos 0) below C (overPos 2) gives to 3; after
            // removing A the list is B,C,D, so to becomes 2 and the result is B,C,A,D.
            if (pos < to) {
                to--;
            }
        }

        // An index outside 0..componentCount falls back to appending at the end.
        if (to < 0 || to > componentCount) {
            to = componentCount;
        }

        // The tab keeps its existing caption.
        designerComponentProcessor.addTab(component, targetAccordion, component.getCaption(), to);
    }

    /**
     * Returns the component's index by identity; a component not found yields the accordion's
     * component count.
     */
    private int getComponentPos(Component component, Accordion targetAccordion) {
        int pos = 0;
        for (Iterator<Component> iterator = targetAccordion.iterator(); iterator.hasNext(); ) {
            Component next = iterator.next();
            if (next == component) {
                break;
            }
            pos++;
        }
        return pos;
    }
}
