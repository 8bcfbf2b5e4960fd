/*
 * Handles drops onto a form's CubaFieldGroupLayout grid, where each column is treated as a
 * vertical list of fields. drop works out the component by drag source, recording for a move
 * within this form its old cell and alignment, and detaching components from any other container
 * first. handleInternalDropForm inserts the component in the hovered column at the hovered row, or
 * one row lower for a BOTTOM drop, shifting the components below it down a row. The form is then
 * compressed on that column and the component made active, and failures show a "Layout error"
 * notification.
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
        DDGridLayout.GridLayoutTargetDetails targetDetails = (DDGridLayout.GridLayoutTargetDetails) event.getTargetDetails();

        CubaFieldGroupLayout target = (CubaFieldGroupLayout) targetDetails.getTarget();

        Component sourceComponent = event.getTransferable().getSourceComponent();

        DesignerComponentProcessor designerComponentProcessor = RootWindow.getInstance(target).getDesignerComponentProcessor();

        int overRow = targetDetails.getOverRow();
        int overColumn = targetDetails.getOverColumn();
        VerticalDropLocation verticalDropLocation = targetDetails.getVerticalDropLocation();

        Component component;

        // Default for new components; moves replace it with the alignment the component already
        // had.
        Alignment alignment = Alignment.TOP_LEFT;

        // -1 means the component does not come from this form; handleInternalDropForm then treats
        // it as notMoving.
        int oldColumn = -1;
        int oldRow = -1;
        // Move within this form: the component stays in place for now and is removed from its old
        // cell inside handleInternalDropForm.
        if (target == sourceComponent) {
            component = ((LayoutBoundTransferable) event.getTransferable()).getComponent();
            // The old cell is the top-left corner of the component's area.
            oldColumn = target.getComponentArea(component).getColumn1();
            oldRow = target.getComponentArea(component).getRow1();
            alignment = target.getComponentAlignment(component);
        } else if (sourceComponent instanceof ComponentPaletteContent) {
            ComponentIcon data = (ComponentIcon) event.getTransferable().getData("component");

            // Add-on icons are built from their class name, other icons from the icon itself.
            if (data instanceof AddonComponentIcon) {
                component = ComponentInitializer.initializeAddon(((AddonComponentIcon) data).getClassName());
            } else {
                component = ComponentInitializer.createNewComponent(data);
            }
        } else if (sourceComponent instanceof ComponentHierarchy) {
            component = (Component) event.getTransferable().getData("itemId");

            if (component == target) return;

            // a component cannot be dropped into one of its own descendants
            for (Component p = target.getParent(); p != null; p = p.getParent()) {
                if (p == component)
                    return;
            }

            // A hierarchy item is detached only when the drag source is itself a container.
            if (sourceComponent instanceof ComponentContainer) {
                ComponentContainer source = (ComponentContainer) sourceComponent;
                designerComponentProcessor.remove(component, source, true);
            }
        } else if (event.getTransferable() instanceof LayoutBoundTransferable) {
            // Drag from another layout; its alignment is copied when the source supports
            // alignments, and it is read before the removal.
            component = ((LayoutBoundTransferable) event.getTransferable()).getComponent();
            if (component == target) return;
            for (Component p = target.getParent(); p != null; p = p.getParent()) {
                if (p == component)
                    return;
            }

            if (sourceComponent instanceof ComponentContainer) {
                ComponentContainer source = (ComponentContainer) sourceComponent;
                if (source instanceof Layout.AlignmentHandler) {
                    alignment = ((Layout.AlignmentHandler) source).getComponentAlignment(component);
                }
                designerComponentProcessor.remove(component, source, true);
            }
        } else {
            CubaNotificationsManager.showNotification("Layout error", "Could not drop that item there");
            return;
        }

        // If no component was obtained, nothing is added.
        if (component == null) return;

        // A false result means an exception occurred while rearranging the grid.
        if (!handleInternalDropForm(designerComponentProcessor, (Form) target, component, oldRow, oldColumn, overRow, overColumn, alignment, verticalDropLocation)) {
            CubaNotificationsManager.showNotification("Layout error", "Could not drop that item there");
            return;
        }
        ((Form) target).compress(overColumn);

        // Selects the dropped component in the designer.
        setActiveComponent(component);
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        // overNotEmpty matches when the hovered cell holds a component.
        TargetDetailIs overNotEmpty = new TargetDetailIs("overEmpty", false);
        // Accepted case one: the center of an occupied cell.
        And middleCenter = new And(
                overNotEmpty,
                VerticalLocationIs.MIDDLE,
                HorizontalLocationIs.CENTER
        );

        // Accepted case two: the top or bottom edge of an empty cell, horizontally centered.
        And edgeCenter = new And(
                new Not(overNotEmpty),
                new Or(VerticalLocationIs.TOP, VerticalLocationIs.BOTTOM),
                HorizontalLocationIs.CENTER
        );

        // Drops whose target details report isMove as true pass wherever they land.
        TargetDetailIs isMove = new TargetDetailIs("isMove", true);
        return new Or(middleCenter, edgeCenter, isMove);
    }

    /**
     * Returns false only when an exception is thrown; negative coordinates, meaning no cell is
     * hovered, change nothing and return true.
     */
    static boolean handleInternalDropForm(DesignerComponentProcessor processor, Form fieldGroupLayout, Component component,
                                          int oldRow, int oldColumn, int overRow, int overColumn, Alignment alignment, VerticalDropLocation dropLocation) {
        if (overRow > -1 && overColumn > -1) {
            if (dropLocation == VerticalDropLocation.BOTTOM) {
                // A BOTTOM drop inserts below the hovered row.
                overRow++;
            }
            boolean notMoving = oldColumn == -1 || oldRow == -1;

            try {
                // For a move, the old cell is emptied and its column compressed before the insert,
                // so the insert works on the updated rows.
                if (!notMoving) {
                    processor.remove(fieldGroupLayout.getComponent(oldColumn, oldRow), fieldGroupLayout, false);

                    boolean shifted = fieldGroupLayout.compress(oldColumn);

                    // When compress returns true and the old row was above the target in the same
                    // column, the target moves up one; for example, moving row 1 below row 3 gives
                    // overRow 4 and then 3.
                    if (overColumn == oldColumn && oldRow < overRow && shifted) {
                        overRow--;
                    }
                }
                // Adds a row when every cell in the column is filled, so the shift below has room.
                addRowIfNeeded(fieldGroupLayout, overColumn);

                // components below the drop position are shifted down by one row
                List<Component> keepComponents = new ArrayList<>();
                Map<Component, Alignment> keepAlignments = new HashMap<>();

                // Everything from overRow down in this column is removed and kept in top-to-bottom
                // order with its alignment.
                for (int i = overRow; i < fieldGroupLayout.getRows(); i++) {
                    Component c = fieldGroupLayout.getComponent(overColumn, i);
                    if (c != null) {
                        keepAlignments.put(c, fieldGroupLayout.getComponentAlignment(c));
                        processor.remove(c, fieldGroupLayout, false);
                        keepComponents.add(c);

                    }
                }
                processor.add(component, fieldGroupLayout, overColumn, overRow);
                fieldGroupLayout.setComponentAlignment(component, alignment);

                // Kept components are re-added one per row starting below the new one, so gaps
                // close up: components at rows 2 and 4 with overRow 2 end up at rows 3 and 4.
                int tmpY = overRow + 1;
                for (Component c : keepComponents) {
                    processor.add(c, fieldGroupLayout, overColumn, tmpY++);
                    fieldGroupLayout.setComponentAlignment(c, keepAlignments.get(c));
                }
            } catch (Exception ignored) {
                // Any failure from the processor or layout is turned into false, which drop
                // reports with a notification.
                return false;
            }
        }

        return true;
    }


    /**
     * Scans the column for an empty cell; only when none is found does the grid grow by one row.
     */
    private static void addRowIfNeeded(Form fieldGroupLayout, int column) {
        boolean full = true;
        for (int i = 0; i < fieldGroupLayout.getRows(); i++) {
            if (fieldGroupLayout.getComponent(column, i) == null) {
                full = false;
                break;
            }
        }
        if (full) {
            fieldGroupLayout.setRows(fieldGroupLayout.getRows() + 1);
        }
    }
}
