/*
 * Handles drops onto a form's grid in the screen designer, putting a component into one column and
 * pushing the cells below it down. drop works out where the component comes from (the same form,
 * the palette, the component hierarchy or another drag-and-drop layout). It detaches the component
 * from any other source, then passes the source and target cells to handleInternalDropForm. That
 * method empties the target column from the drop row down, adds the component and re-adds the
 * displaced ones beneath it. getAcceptCriterion limits client-side drops to cell centres, top or
 * bottom edges, and moves.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.DesignerComponentProcessor;
import com.telsaria.studio.ui.sd.layout.components.AddonComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.CubaFieldGroupLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.And;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.event.dd.acceptcriteria.Not;
import com.vaadin.event.dd.acceptcriteria.Or;
import com.vaadin.event.dd.acceptcriteria.TargetDetailIs;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Layout;

import fi.jasoft.dragdroplayouts.DDGridLayout;
import fi.jasoft.dragdroplayouts.events.HorizontalLocationIs;
import fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable;
import fi.jasoft.dragdroplayouts.events.VerticalLocationIs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormDropHandler extends ScreenDesignDropHandler {
    @Override
    public void drop(DragAndDropEvent event) {
        // The casts assume the target is a CubaFieldGroupLayout that is also a Form; the cast to
        // Form further down relies on the same object.
        DDGridLayout.GridLayoutTargetDetails targetDetails = (DDGridLayout.GridLayoutTargetDetails) event.getTargetDetails();
        CubaFieldGroupLayout targetLayout = (CubaFieldGroupLayout) targetDetails.getTarget();
        Component sourceComponent = event.getTransferable().getSourceComponent();

        DesignerComponentProcessor componentProcessor = RootWindow.getInstance(targetLayout).getDesignerComponentProcessor();

        // Row and column stay -1 for a component that does not yet sit in this form; only the
        // same-form branch fills them in, which tells handleInternalDropForm to free the old cell
        // first.
        Component component = null;
        int gridRow = -1;
        int gridColumn = -1;
        int targetRow = targetDetails.getOverRow();
        int targetColumn = targetDetails.getOverColumn();
        VerticalDropLocation verticalDropLocation = targetDetails.getVerticalDropLocation();
        // TOP_LEFT is kept for palette and hierarchy drops, while moves copy the alignment the
        // component already had.
        Alignment alignment = Alignment.TOP_LEFT;

        if (targetLayout == sourceComponent) {
            // moving a component within the same form
            component = ((LayoutBoundTransferable) event.getTransferable()).getComponent();

            // Record the current cell so handleInternalDropForm can free it and correct the drop
            // row; the component is not removed here.
            gridColumn = targetLayout.getComponentArea(component).getColumn1();
            gridRow = targetLayout.getComponentArea(component).getRow1();
            alignment = targetLayout.getComponentAlignment(component);
        } else if (sourceComponent instanceof ComponentPaletteContent) {
            // new Component from the ComponentPanel
            ComponentIcon componentIcon = (ComponentIcon) event.getTransferable().getData("component");
            // Add-on icons are built from their class name, all other icons from the icon itself.
            if (componentIcon instanceof AddonComponentIcon) {
                component = ComponentInitializer.initializeAddon(((AddonComponentIcon) componentIcon).getClassName());
            } else {
                component = ComponentInitializer.createNewComponent(componentIcon);
            }
        } else if (sourceComponent instanceof ComponentHierarchy) {
            // DnD from the component hierarchy
            component = (Component) event.getTransferable().getData("itemId");
            if (component == targetLayout) {
                // do not accept self on self
                return;
            }
            // make sure it is not dragged to a component which is it's own ancestor
            Component tmp = targetLayout.getParent();
            // Walks up from the form's parent; finding the dragged component there means it would
            // be dropped inside its own descendant, so the drop is ignored.
            while (tmp != null) {
                if (tmp == component) {
                    return;
                }
                tmp = tmp.getParent();
            }
            // The component is detached through the component processor before being added to the
            // form, and only when the source is a container.
            if (sourceComponent instanceof ComponentContainer) {
                componentProcessor.remove(component, (ComponentContainer) sourceComponent, true);
            }

        } else if (event.getTransferable() instanceof LayoutBoundTransferable) {
            // Dragging an existing component
            component = ((LayoutBoundTransferable) event.getTransferable()).getComponent();
            if (component == targetLayout) {
                // do not accept self on self
                return;
            }
            // make sure it is not dragged to a component which is it's own ancestor
            Component tmp = targetLayout.getParent();
            while (tmp != null) {
                if (tmp == component) {
                    return;
                }
                tmp = tmp.getParent();
            }
            if (sourceComponent instanceof ComponentContainer) {
                ComponentContainer sourceContainer = (ComponentContainer) sourceComponent;

                // The old alignment is carried over when the source layout supports per-component
                // alignment; otherwise TOP_LEFT stays.
                if (sourceContainer instanceof Layout.AlignmentHandler) {
                    alignment = ((Layout.AlignmentHandler) sourceContainer).getComponentAlignment(component);
                }
                componentProcessor.remove(component, sourceContainer, true);
            }
        }
        else {
            // Sources that match none of the cases above are rejected with a notification.
            CubaNotificationsManager.showNotification("Layout error", "Could not drop that item there");
            return;
        }

        // When no component was obtained, such as a transfer with no item, nothing changes.
        if (component == null) {
            return;
        }

        // A false result means an exception was thrown while the column was being rearranged.
        if (!handleInternalDropForm(componentProcessor, (Form) targetLayout, component, gridRow, gridColumn, targetRow, targetColumn, alignment, verticalDropLocation)) {
            CubaNotificationsManager.showNotification("Layout error", "Could not drop that item there");
            return;
        }
        ((Form) targetLayout).compress(targetColumn);
        setActiveComponent(component);
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {

        TargetDetailIs overEmpty = new TargetDetailIs("overEmpty", false);

        // Zone one: the overEmpty target detail equals false, with the pointer in the vertical
        // middle and horizontal centre.
        ClientSideCriterion overEmptyCenter = new And(
                overEmpty,
                VerticalLocationIs.MIDDLE,
                HorizontalLocationIs.CENTER
        );

        // Zone two: overEmpty is not false, with the pointer at the top or bottom edge and
        // horizontally centred.
        ClientSideCriterion notOverEmptyCenter = new And(
                new Not(overEmpty),
                new Or(
                        VerticalLocationIs.TOP,
                        VerticalLocationIs.BOTTOM
                ),
                HorizontalLocationIs.CENTER
        );
        // Any drag whose isMove detail is true is accepted wherever it is; the three criteria are
        // joined by Or, so one is enough.
        TargetDetailIs isMove = new TargetDetailIs("isMove", true);
        return new Or(
                overEmptyCenter,
                notOverEmptyCenter,
                isMove
        );
    }

    /**
     * Puts the component into the target column of the form at the target row,
     * shifting the components below it down. Returns false if the operation failed.
     */
    static boolean handleInternalDropForm(
            final DesignerComponentProcessor componentProcessor,
            final Form target,
            final Component component,
            final int sourceGridRow,
            final int sourceGridColumn,
            final int targetGridRow,
            final int targetGridColumn,
            final Alignment alignment,
            final VerticalDropLocation verticalDropLocation
    ) {
        // Without a valid target cell (either index -1) nothing is moved and the method still
        // returns true.
        if (targetGridRow > -1 && targetGridColumn > -1) {
            int dropRow = targetGridRow;
            // Dropping on the bottom of a cell inserts below it: over row 2 with BOTTOM gives
            // dropRow 3, while TOP and MIDDLE keep row 2.
            if (verticalDropLocation == VerticalDropLocation.BOTTOM) {
                dropRow++;
            }


            // Either source index at -1 means the component does not come from this form.
            boolean newlyAdded = sourceGridColumn == -1 || sourceGridRow == -1;
            try {
                if (!newlyAdded) {
                    // Remove the component at it's current position only if it came
                    // from internal DnD-layout
                    Component existingComponent = target.getComponent(sourceGridColumn, sourceGridRow);
                    componentProcessor.remove(existingComponent, target, true);

                    boolean compressed = target.compress(sourceGridColumn);
                    // When the component moves down in the same column and compress returns true,
                    // the rows after its old cell are taken as shifted up one, so the drop row
                    // follows: from row 1, dropped at the bottom of row 3, dropRow goes from 4 to
                    // 3.
                    if (targetGridColumn == sourceGridColumn && sourceGridRow < dropRow) {
                        if (compressed) {
                            dropRow--;
                        }
                    }
                }
                // Makes sure there is a spare row when the column is full, so the last displaced
                // component has somewhere to go.
                addRowIfNeeded(target, targetGridColumn);
                List<Component> dragged = new ArrayList<Component>();
                Map<Component, Alignment> draggedAlignments = new HashMap<>();
                // Every component from the drop row to the last row is taken out with its
                // alignment, in row order, leaving those cells empty.
                for (int row = dropRow; row < target.getRows(); row++) {
                    Component comp = target.getComponent(targetGridColumn, row);
                    // Remove it but keep the drop position open
                    if (comp != null) {
                        draggedAlignments.put(comp, target.getComponentAlignment(comp));
                        componentProcessor.remove(comp, target, true);
                        dragged.add(comp);
                    }
                }

                int insertRow = dropRow;

                // The new component takes the drop row and the displaced ones follow in
                // consecutive rows, closing any gaps: with A, B, C in rows 0-2 and a drop at the
                // top of row 1, a fourth row is added and the column becomes A, X, B, C.
                componentProcessor.add(component, target, targetGridColumn, insertRow);

                target.setComponentAlignment(component, alignment);
                for (Component comp : dragged) {
                    insertRow++;
                    componentProcessor.add(comp, target, targetGridColumn, insertRow);
                    target.setComponentAlignment(comp, draggedAlignments.get(comp));

                }
            } catch (Exception e) {
                // Any failure during the rearrangement returns false; components already removed
                // or added stay where they are.
                return false;
            }
        }
        return true;
    }

    // Adds a row when the column has no free cell left
    private static void addRowIfNeeded(Form target, int targetColumn) {
        // Scans the column top to bottom and stops at the first empty cell, so only a column with
        // no empty cell, including one with zero rows, gets an extra row.
        boolean isFull = true;
        for (int i = 0; i < target.getRows(); i++) {
            if (target.getComponent(targetColumn, i) == null) {
                isFull = false;
                break;
            }
        }
        if (isFull) {
            target.setRows(target.getRows() + 1);
        }
    }
}
