/*
 * Shows a modal dialog for editing the flex value of each column of a grid columns value, and on
 * OK writes the results back into that same object. init turns each stored column into a
 * ColumnFlex row, using flex 0 for any column without a stored child, and the table model edits
 * those rows. The toolbar adds rows with flex 0 or removes the selected rows. doOKAction then maps
 * rows to child values by position, appending new children and removing surplus ones.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.util.swing.StudioTable;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnsValue;
import com.intellij.openapi.project.Project;
import com.intellij.ui.ToolbarDecorator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("AccessStaticViaInstance")
class GridLayoutColumnsDialog extends CubaDialogWrapper {

    /**
     * Edited in place: the caller's object receives the flex changes, not a copy made here.
     */
    private GridColumnsValue columnsValue;
    private JPanel centerPanel;
    private GridLayoutColumnTableModel columnsTableModel;

    GridLayoutColumnsDialog(@Nullable Project project, GridColumnsValue columnsValue) {
        super(project);
        // Assigned before init() because init reads the column count and the children from it.
        this.columnsValue = columnsValue;
        init();
        setTitle(SdResourceBundle.message("GridLayoutColumnsDialog.title"));
    }

    @Override
    protected void init() {
        List<SdGridLayoutColumnsEditor.ColumnFlex> columnFlexes = new ArrayList<>();
        for (int i = 0; i < columnsValue.getColumnsCount(); i++) {
            SdGridLayoutColumnsEditor.ColumnFlex colFlex;
            // A column index with no stored child gets flex 0.
            if (columnsValue.getChildren().size() <= i) {
                colFlex = new SdGridLayoutColumnsEditor.ColumnFlex(0f);
            } else {
                GridColumnValue childValue = ((GridColumnValue) columnsValue.getChildren().get(i));
                colFlex = new SdGridLayoutColumnsEditor.ColumnFlex(childValue.getPropertyValue("flex"));
            }
            columnFlexes.add(colFlex);
        }
        columnsTableModel = new GridLayoutColumnTableModel(columnFlexes);

        StudioTable<SdGridLayoutColumnsEditor.ColumnFlex> columnsTable = new StudioTable<>(columnsTableModel);
        columnsTable.setDefaultRenderer(Float.class, new SdGridLayoutColumnsEditor.NumberRenderer());
        ToolbarDecorator toolbarDecorator = ToolbarDecorator.createDecorator(columnsTable);
        toolbarDecorator.setAddActionName(SdResourceBundle.message("GridLayoutColumnsDialog.column.add"));
        toolbarDecorator.setAddAction(button -> {
            addColumn();
        });
        toolbarDecorator.setRemoveActionName(SdResourceBundle.message("GridLayoutColumnsDialog.column.remove"));
        toolbarDecorator.setRemoveAction(button -> {
            columnsTable.removeSelectedRows();
        });
        // centerPanel must be built before super.init(), since createCenterPanel only returns this
        // field.
        centerPanel = new StudioMigPanel();
        centerPanel.add(
                toolbarDecorator.createPanel(),
                new CC().width("240px").height("200px")
        );
        super.init();
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
        return centerPanel;
    }

    @Override
    protected void doOKAction() {
        // Removing count leaves the children as the description of the columns.
        columnsValue.getProperties().remove("count");
        int storedColCount = columnsValue.getColumnsCount();
        // Walks the longer of the table and the stored list. Example: with 3 stored columns and 2
        // table rows after the middle row was deleted, children 0 and 1 get the flex of rows 0 and
        // 1, and index 2 is queued for removal.
        int maxSize = Math.max(columnsTableModel.size(), storedColCount);
        // indices of stored columns that were removed in the table, highest first
        List<Integer> allElementsInStoredRemoved = new LinkedList<>();
        for (int i = 0; i < maxSize; i++) {
            if (i >= columnsTableModel.size()) {
                // Prepending puts the highest index first, so each removal below does not shift
                // the indices still queued.
                allElementsInStoredRemoved.add(0, i);
            } else {
                GridColumnValue childValue;
                if (i < storedColCount) {
                    childValue = (GridColumnValue) columnsValue.getChildren().get(i);
                } else {
                    // Rows beyond the stored count become new child values appended at the end.
                    childValue = new GridColumnValue();
                    columnsValue.getChildren().add(childValue);
                }
                SdGridLayoutColumnsEditor.ColumnFlex colFlex = columnsTableModel.getData().get(i);
                childValue.setPropertyValue("flex", colFlex.flex);
            }
        }
        for (int i : allElementsInStoredRemoved) {
            // i is an unboxed int here, so this removes by index rather than by object.
            columnsValue.getChildren().remove(i);
        }
        super.doOKAction();
    }

    private void addColumn() {
        columnsTableModel.addRow(new SdGridLayoutColumnsEditor.ColumnFlex(0f));
    }
}
