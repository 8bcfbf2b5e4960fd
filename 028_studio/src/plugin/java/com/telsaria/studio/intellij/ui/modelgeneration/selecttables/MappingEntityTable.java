/*
 * Swing table that shows a MappingTablesModel with one selectable row at a time and a narrow
 * checkbox column. When a checkbox edit is committed, the table passes the new value to the model,
 * which then checks or unchecks related rows.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.intellij.ui.BooleanTableCellEditor;
import com.intellij.ui.table.JBTable;

import javax.swing.ListSelectionModel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableColumn;

public class MappingEntityTable extends JBTable {

  private static final int SELECTION_COLUMN = 0;

  public MappingEntityTable(MappingTablesModel model) {
    super(model);

    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    TableColumn selected = getColumnModel().getColumn(SELECTION_COLUMN);
    // Capping the maximum width at the preferred width keeps the checkbox column from widening
    // when the table is resized.
    selected.setMaxWidth(selected.getPreferredWidth());

    BooleanTableCellEditor selectedEditor = new BooleanTableCellEditor();
    selected.setCellEditor(selectedEditor);
    selectedEditor.addCellEditorListener(new CellEditorListener() {

      @Override
      public void editingStopped(ChangeEvent e) {
        Boolean selected = (Boolean) ((BooleanTableCellEditor)e.getSource()).getCellEditorValue();
        // The row passed on is the table's current selected row, not an index carried by the
        // event.
        model.refreshDependencies(getSelectedRow(), selected);
      }

      @Override
      public void editingCanceled(ChangeEvent e) {

      }
    });

  }


}
