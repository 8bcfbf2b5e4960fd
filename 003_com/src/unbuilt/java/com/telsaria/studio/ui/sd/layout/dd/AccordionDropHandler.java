/*
 * Handles drops onto a drag-and-drop accordion in the screen designer and branches on where the
 * drag started: the palette, the component hierarchy, this accordion, or another layout. Only Tab
 * components are ever placed. A palette drop creates a new Tab, a hierarchy drop moves an existing
 * Tab, and drags between accordions are reordered by index through toInsert and dropForAccordion.
 * When a component was obtained, it is selected and the accordion is passed to setActiveComponent.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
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
     * The accordion that receives new tabs; drags that start inside it are recognised because the
     * source component is this same instance.
     */
    private final DDAccordion accordion;

    public AccordionDropHandler(DDAccordion accordion) {
        this.accordion = accordion;
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        // Drops on the middle of a tab are refused on the client, so drop only sees positions
        // above or below a tab.
        return new Not(VerticalLocationIs.MIDDLE);
    }

    @Override
    public void drop(DragAndDropEvent event) {

        AccordionTargetDetails dropTargetData = (AccordionTargetDetails) event.getTargetDetails();

        EditableAccordion target = (EditableAccordion) dropTargetData.getTarget();

        final Component sourceComponent = event.getTransferable().getSourceComponent();

        Component component = null;

        Component overComponent = dropTargetData.getOverComponent();
        VerticalDropLocation dl = dropTargetData.getDropLocation();
        if (sourceComponent instanceof ComponentPaletteContent) {

            final ComponentIcon componentIcon = (ComponentIcon) event.getTransferable().getData("component");
            int indOver = dropTargetData.getOverIndex();
            // A palette entry other than Tab leaves component null, so nothing is added and the
            // null check below returns early.
            if (componentIcon.getComponentClass() == Tab.class) {
                component = ComponentInitializer.createNewComponent(
                        componentIcon.getComponentClass(),
                        componentIcon.getLocCaptionProvider());
                if (component instanceof ComponentContainer) {
                    component.setSizeFull();
                }

                TabSheet.Tab tab;
                // TOP inserts before the hovered tab and BOTTOM inserts after it; hovering index 2
                // at BOTTOM inserts at index 3. Any other location appends the tab at the end.
                if (dl == VerticalDropLocation.TOP) {
                    tab = accordion.addTab(component, "Tab", null, indOver);
                } else if (dl == VerticalDropLocation.BOTTOM) {
                    tab = accordion.addTab(component, "Tab", null, indOver + 1);
                }else {
                    tab = accordion.addTab(component, "Tab", null);
                }

                accordion.setSelectedTab(tab.getComponent());
            }
        } else if (sourceComponent instanceof ComponentHierarchy) {
            component = (Component) event.getTransferable().getData("itemId");

            if (component instanceof Tab) {
                // refuse to drop a tab into an accordion nested inside that tab
                Component parent = target.getParent();
                // Walks up from the target's parent, and reaching the dragged tab means the target
                // sits inside it.
                while (parent != null) {
                    if (parent == component) {
                        return;
                    }
                    parent = parent.getParent();
                }

                if (sourceComponent instanceof ComponentContainer) {
                    ((ComponentContainer) sourceComponent).removeComponent(component);
                }

                int indOver = dropTargetData.getOverIndex();
                // Only TOP and BOTTOM place the moved tab, at the hovered index or one after it.
                if (dl == VerticalDropLocation.TOP) {
                    accordion.addTab(component, "Tab", null, indOver);
                } else if (dl == VerticalDropLocation.BOTTOM) {
                    accordion.addTab(component, "Tab", null, indOver + 1);
                }
            }

        } else if (sourceComponent == accordion) {
            // A reorder inside this accordion only happens when both the dragged and the hovered
            // components are Tabs whose parents are Accordions.
            component = ((LayoutBoundTransferable) event.getTransferable()).getComponent();
            if (toInsert(overComponent, component))
                dropForAccordion((Tab)component,
                        (Tab) overComponent,
                        dl,
                        (Accordion) overComponent.getParent(),
                        (Accordion) component.getParent());
        } else {

            component = ((LayoutBoundTransferable) event.getTransferable()).getComponent();
            // Drags from other layouts must carry a Tab, and that Tab must not be the target
            // accordion itself.
            if (component == target || !(component instanceof Tab)) {
                return;
            }

            if (toInsert(overComponent, component))
                dropForAccordion((Tab)component,
                        (Tab) overComponent,
                        dl,
                        (Accordion) overComponent.getParent(),
                        (Accordion) component.getParent());
        }

        // component is null only when a palette drop was not a Tab.
        if (component == null) {
            return;
        }

        accordion.setSelectedTab(component);

        setActiveComponent(accordion);
    }

    /**
     * True only when both components are Tabs and both parents are Accordions. This is what makes
     * the casts in the dropForAccordion calls succeed.
     */
    private boolean toInsert(Component overComponent,
                             Component component) {
        return (component instanceof Tab) &&
                (overComponent instanceof Tab) &&
                (overComponent.getParent() instanceof Accordion) &&
                (component.getParent() instanceof Accordion);
    }

    /**
     * Support Drag and drop for accordion elements
     *
     * @param component    child of parentAccordion
     * @param targetChild  child of targetAccordion
     * @param dl           drop location relative targetChild component
     * @param targetAccordion  Component-accordion for receiving component
     * @param parentAccordion  parent Component-accordion of component
     */
    private void dropForAccordion(Tab component,
                                  Tab targetChild,
                                  VerticalDropLocation dl,
                                  Accordion targetAccordion,
                                  Accordion parentAccordion) {
        // A MIDDLE drop leaves the order unchanged.
        if (dl == VerticalDropLocation.MIDDLE)
            return;
        // Both positions are taken before removal, so componentPos is the index in the original
        // order.
        int targetPos = getComponentPos(targetChild, targetAccordion);
        int componentPos = getComponentPos(component, parentAccordion);

        parentAccordion.removeComponent(component);

        int newPos = (dl == VerticalDropLocation.TOP) ?
                targetPos : targetPos + 1;

        int quo = targetAccordion.getComponentCount();
        // When a tab moves forward within the same accordion, removing it shifts the later tabs
        // down by one. With tabs A,B,C,D, moving A (index 0) below C (index 2) gives newPos 3,
        // which becomes 2, producing B,C,A,D.
        if ((parentAccordion == targetAccordion) && (componentPos < newPos))
            --newPos;
        // quo is counted after removal, and any out-of-range position falls back to appending at
        // the end.
        if ((newPos < 0) || (newPos > quo))
            newPos = quo;

        targetAccordion.addTab(component, component.getCaption(), null, newPos);
    }

    /**
     * Linear scan by identity. If the tab is not found, it returns the number of children; for
     * three tabs that is 3.
     */
    private int getComponentPos(Tab component, Accordion accordion) {
        int pos = 0;
        for (Iterator<Component> it = accordion.iterator(); it.hasNext(); pos++) {
            if (it.next() == component)
                break;
        }
        return pos;
    }
}
