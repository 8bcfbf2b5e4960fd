/*
 * Moves or inserts a component into one column of a Form at a target row and pushes the occupants
 * from that row down. When the component came from another cell of the form, that cell is cleared
 * and compressed first and the target row corrected. The column gains a row when it has no free
 * cell. The method returns false only when a step throws.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.intellij.ui.sd.designer.DesignerComponentProcessor;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormDropHandler {

    static boolean handleInternalDropForm(DesignerComponentProcessor processor, Form form, Component component,
                                          int oldRow, int oldColumn, int targetRow, int targetColumn, Alignment alignment,
                                          ComponentHierarchyDropHandler.VerticalDropLocation hiddenLocation) {
        // A negative target row or column changes nothing and still returns true.
        if (targetColumn > -1 && targetRow > -1) {
            // A drop on the lower half of a cell inserts after that cell.
            if (hiddenLocation == ComponentHierarchyDropHandler.VerticalDropLocation.BOTTOM) {
                targetRow++;
            }

            boolean sourceAbsent = oldColumn == -1 || oldRow == -1;
            try {
                if (!sourceAbsent) {
                    processor.remove(form.getComponent(oldColumn, oldRow), form, false);
                    boolean removed = form.compress(oldColumn);

                    // If the source sat above the target in the same column and compress reports a
                    // removal, the rows below have moved up by one, so the target moves up too.
                    // For example, a move from row 1 to row 3 ends at row 2.
                    if (targetColumn == oldColumn
                            && oldRow < targetRow
                            && removed) {
                        targetRow--;
                    }
                }

                // Growing the column first leaves room for the last occupant, which moves down one
                // row.
                addRowIfNeeded(form, targetColumn);

                List<Component> toShift = new ArrayList<>();
                Map<Component, Alignment> shiftAlignments = new HashMap<>();

                // Every occupant from the target row down is lifted out with its alignment, in
                // top-to-bottom order.
                for (int i = targetRow; i < form.getRows(); i++) {
                    Component sourceComponent = form.getComponent(targetColumn, i);
                    if (sourceComponent != null) {
                        shiftAlignments.put(sourceComponent, form.getComponentAlignment(sourceComponent));
                        processor.remove(sourceComponent, form, false);
                        toShift.add(sourceComponent);
                    }
                }

                processor.add(component, form, targetColumn, targetRow);
                form.setComponentAlignment(component, alignment);

                // Shifted components go on consecutive rows after the new one, so gaps close. With
                // occupants at rows 2 and 4 and a drop at row 2, the occupants end up at rows 3
                // and 4.
                int y = targetRow;
                for (Component shift : toShift) {
                    processor.add(shift, form, targetColumn, ++y);
                    // Re-applies the alignment each shifted component had before it was lifted out.
                    form.setComponentAlignment(shift, shiftAlignments.get(shift));
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds one row only when every cell of the column is filled; for example, a full 3-row column
     * becomes 4 rows. With zero rows the loop does not run, so one row is added.
     */
    private static void addRowIfNeeded(Form form, int column) {
        boolean noNulls = true;
        for (int i = 0;i < form.getRows(); i++) {
            if (form.getComponent(column, i) == null) {
                noNulls = false;
                break;
            }
        }

        if (noNulls) {
            form.setRows(form.getRows() + 1);
        }
    }


}
