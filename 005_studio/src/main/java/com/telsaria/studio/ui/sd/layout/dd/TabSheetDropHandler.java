/*
 * Handles drops on a drag-drop tab sheet in the designer. It adds new tabs from the palette, moves
 * tabs dragged from the component hierarchy, and reorders or moves tabs dragged between the
 * designer's tab sheets. Palette and hierarchy drops are added to the sheet given to the
 * constructor, at the index of the tab under the pointer or just after it. Tab-to-tab drops go
 * through toInsert, then dropForTabSheet, which uses getComponentPos to work out the insert index.
 * A component picked by a branch that does not return early becomes the selected tab.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.layouts.EditableTabSheet;
import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.Not;
import com.vaadin.shared.ui.dd.HorizontalDropLocation;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.TabSheet;

import fi.jasoft.dragdroplayouts.DDTabSheet;
import fi.jasoft.dragdroplayouts.events.HorizontalLocationIs;
import fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable;

import java.util.Iterator;

public class TabSheetDropHandler implements DropHandler {

    /**
     * Palette and hierarchy drops go to this sheet; the event's own target is only used to reject
     * a drop of the sheet onto itself.
     */
    private final DDTabSheet tabSheet;

    public TabSheetDropHandler(DDTabSheet ts) {
        tabSheet = ts;
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        // A drop over the horizontal centre of a tab is rejected, so accepted drops normally
        // arrive at LEFT or RIGHT.
        return new Not(HorizontalLocationIs.CENTER);
    }

    @Override
    public void drop(DragAndDropEvent event) {
        DDTabSheet.TabSheetTargetDetails details = (DDTabSheet.TabSheetTargetDetails) event.getTargetDetails();
        EditableTabSheet ts = (EditableTabSheet) details.getTarget();

        Component source = event.getTransferable().getSourceComponent();

        Component targetItemId = details.getOverComponent();
        Component sourceItemId = null;
        HorizontalDropLocation location = details.getDropLocation();
        if (source instanceof ComponentPaletteContent) {
            Transferable transferable = event.getTransferable();

            ComponentIcon icon = (ComponentIcon) transferable.getData("component");

            // idx is the index of the tab under the pointer. LEFT inserts at that index and RIGHT
            // just after it, so RIGHT of the tab at index 2 gives a new tab at index 3.
            int idx = details.getOverIndex();

            // Only Tab items from the palette are handled; any other palette item is ignored and
            // nothing is selected.
            if (icon.getComponentClass() == Tab.class) {
                sourceItemId = ComponentInitializer.createNewComponent(icon.getComponentClass(),
                        icon.getLocCaptionProvider());
                // Container content is sized to fill the whole tab area.
                if (sourceItemId instanceof ComponentContainer) {
                    sourceItemId.setSizeFull();
                }
                TabSheet.Tab tab;
                if (location == HorizontalDropLocation.LEFT) {
                    tab = tabSheet.addTab(sourceItemId, "Tab", null, idx);
                } else if (location == HorizontalDropLocation.RIGHT) {
                    tab = tabSheet.addTab(sourceItemId, "Tab", null, idx + 1);
                } else {
                    // Any other location appends the new tab at the end.
                    tab = tabSheet.addTab(sourceItemId, "Tab", null);
                }
                tabSheet.setSelectedTab(tab.getComponent());
            }
        } else if (source instanceof ComponentHierarchy) {
            sourceItemId = (Component) event.getTransferable().getData("itemId");

            if (sourceItemId instanceof Tab) {
                // This stops a tab from being moved into a sheet that is nested inside that same
                // tab.
                Component parent = tabSheet;
                // The walk starts at the receiving sheet and returns if it meets the tab itself.
                while (parent != null) {
                    if (parent == sourceItemId) {
                        return;
                    }
                    parent = parent.getParent();
                }

                if (source instanceof ComponentContainer) {
                    ComponentContainer sourceLayout = (ComponentContainer) source;
                    sourceLayout.removeComponent(sourceItemId);
                }

                // The index is read after the tab has left its old container.
                int idx = details.getOverIndex();

                // Only LEFT and RIGHT insert the tab here.
                if (location == HorizontalDropLocation.LEFT) {
                    tabSheet.addTab(sourceItemId, "Tab", null, idx);
                } else if (location == HorizontalDropLocation.RIGHT) {
                    tabSheet.addTab(sourceItemId, "Tab", null, idx + 1);
                }
            }
        } else if (source == tabSheet) {
            // Reordering within this sheet: the cast assumes the drag-drop layout transferable,
            // which names the dragged tab.
            LayoutBoundTransferable transferable = (LayoutBoundTransferable) event.getTransferable();
            sourceItemId = transferable.getComponent();
            // toInsert checks the types that the casts in the call below depend on.
            if (toInsert(targetItemId, sourceItemId)) {
                dropForTabSheet((Tab) sourceItemId, (Tab) targetItemId, location,
                        (com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet) targetItemId.getParent(),
                        (com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet) sourceItemId.getParent());
            }
        } else {
            LayoutBoundTransferable transferable = (LayoutBoundTransferable) event.getTransferable();
            sourceItemId = transferable.getComponent();
            // Dropping the sheet onto itself, or dragging anything that is not a Tab from another
            // layout, is ignored.
            if (sourceItemId == ts || !(sourceItemId instanceof Tab)) {
                return;
            }
            if (toInsert(targetItemId, sourceItemId)) {
                dropForTabSheet((Tab) sourceItemId, (Tab) targetItemId, location,
                        (com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet) targetItemId.getParent(),
                        (com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet) sourceItemId.getParent());
            }
        }
        if (sourceItemId != null) {
            tabSheet.setSelectedTab(sourceItemId);
        }
    }

    private boolean toInsert(Component targetItemId, Component sourceItemId) {
        // This is true only when both components are Tab and both parents are the designer's own
        // TabSheet class, not Vaadin's.
        return sourceItemId instanceof Tab && targetItemId instanceof Tab &&
                targetItemId.getParent() instanceof com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet &&
                sourceItemId.getParent() instanceof com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet;
    }

    private void dropForTabSheet(Tab sourceItemId, Tab targetItemId, HorizontalDropLocation location,
                                 com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet parent,
                                 com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet oldParent) {
        // A CENTER drop does nothing, so the tab stays where it was.
        if (location == HorizontalDropLocation.CENTER) return;

        // Both positions are taken before removal, so sourcePos is the tab's index in its old
        // sheet.
        int targetPos = getComponentPos(targetItemId, parent);
        int sourcePos = getComponentPos(sourceItemId, oldParent);
        oldParent.removeComponent(sourceItemId);
        // componentCount is read after the removal, so for a move within one sheet it is already
        // one lower.
        int pos = (location == HorizontalDropLocation.LEFT) ? targetPos : (targetPos + 1);
        int componentCount = parent.getComponentCount();

        // Example: in sheet A,B,C,D, dragging A (sourcePos 0) to the RIGHT of C (targetPos 2)
        // gives pos 3. Removing A shifts C to index 1, so the decrement gives 2 and the result is
        // B,C,A,D.
        if (oldParent == parent && sourcePos < pos) pos--;
        // An out-of-range pos, such as targetPos+1 when the target was not found, falls back to
        // appending at the end.
        parent.addTab(sourceItemId, sourceItemId.getCaption(), null, (pos >= 0 && pos <= componentCount) ?
                pos : componentCount);
    }

    /**
     * Gets the position of a component for a given parent.
     *
     * @param targetItemId the tab to look for
     * @param parent       the tab sheet to search in
     * @return the index of the tab, or the number of components if it is not found
     */
    private int getComponentPos(
            Tab targetItemId,
            com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet parent) {
        // The loop stops once the iterator yields the tab, so the counter holds the tab's index;
        // an empty sheet gives 0.
        int targetPos = 0;
        Iterator<Component> iter = parent.iterator();
        while (iter.hasNext() && iter.next() != targetItemId) targetPos++;
        return targetPos;
    }
}
