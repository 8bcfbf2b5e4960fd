/*
 * Shows a PTableModel as a two-column property table in which each cell holds its row's
 * PTableItem. getCellRenderer and getCellEditor choose components per item. For the value column
 * the item's own renderer comes first. Next come the providers set after construction, and last
 * the plain Swing defaults. getSelectedItem and restoreSelection map between view rows and items,
 * so a caller can keep the selection across model changes. The copy, cut, delete and paste
 * handlers report themselves disabled and do nothing.
 */
package com.telsaria.studio.intellij.ui.ptable;

import com.intellij.ide.CopyProvider;
import com.intellij.ide.CutProvider;
import com.intellij.ide.DeleteProvider;
import com.intellij.ide.PasteProvider;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.ui.table.JBTable;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Property table: column 0 shows an item's name, column 1 its value. Renderers and editors come
 * from the providers set on it; copy, cut, delete and paste are answered here (off by default).
 */
public class PTable extends JBTable implements DataProvider, CopyProvider, CutProvider, DeleteProvider, PasteProvider {
    /**
     * Null until setRendererProvider is called; getCellRenderer then falls back to a default
     * renderer.
     */
    private PTableCellRendererProvider myRendererProvider;
    /**
     * Null until setEditorProvider is called; getCellEditor then falls back to JBTable's editor.
     */
    private PTableCellEditorProvider myEditorProvider;

    public PTable(@NotNull PTableModel model) {
        super(model);
    }

    @Override
    public PTableModel getModel() {
        // The constructor takes a PTableModel, so this cast holds unless a model of another type
        // is set later.
        return (PTableModel) super.getModel();
    }

    public void setRendererProvider(@NotNull PTableCellRendererProvider rendererProvider) {
        myRendererProvider = rendererProvider;
    }

    public void setEditorProvider(@NotNull PTableCellEditorProvider editorProvider) {
        myEditorProvider = editorProvider;
    }

    /**
     * The item shown in a view row (the row sorter, if any, is taken into account).
     */
    public PTableItem getItemAt(int row) {
        return (PTableItem) getValueAt(row, 0);
    }

    @Nullable
    public PTableItem getSelectedItem() {
        int row = getSelectedRow();
        // getSelectedRow gives -1 when nothing is selected, which yields null here.
        return row < 0 || row >= getRowCount() ? null : getItemAt(row);
    }

    /**
     * Selects the row that shows the item with the given item's name, or else the given row if
     * it still exists.
     */
    public void restoreSelection(int previousSelectedRow, @Nullable PTableItem previousSelectedItem) {
        // A match on the name comes first, in row order, so with duplicate names the first such
        // row wins. Example: the item was at row 3 and after a reload its name is at row 5, so row
        // 5 is selected. If no row has that name, row 3 is selected, provided at least four rows
        // remain.
        if (previousSelectedItem != null) {
            for (int row = 0; row < getRowCount(); row++) {
                PTableItem item = getItemAt(row);
                if (item == previousSelectedItem || item.getName().equals(previousSelectedItem.getName())) {
                    getSelectionModel().setSelectionInterval(row, row);
                    return;
                }
            }
        }
        if (previousSelectedRow >= 0 && previousSelectedRow < getRowCount()) {
            getSelectionModel().setSelectionInterval(previousSelectedRow, previousSelectedRow);
        }
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        PTableItem item = getItemAt(row);
        // Only the value column uses the item's own renderer; the name column always comes from
        // the provider.
        if (column == 1 && item.getCellRenderer() != null) {
            return item.getCellRenderer();
        }
        if (myRendererProvider == null) {
            // A new renderer on each call; it shows the cell's PTableItem through its toString.
            return new DefaultTableCellRenderer();
        }
        return column == 0 ? myRendererProvider.getNameCellRenderer(item) : myRendererProvider.getValueCellRenderer(item);
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        PTableCellEditor editor = myEditorProvider == null ? null : myEditorProvider.getCellEditor(getItemAt(row), column);
        // A null from the provider also falls back to JBTable's editor for the cell.
        return editor != null ? editor : super.getCellEditor(row, column);
    }

    @Nullable
    @Override
    public Object getData(@NotNull String dataId) {
        // Answers null for every data key.
        return null;
    }

    @Override
    public void performCopy(@NotNull DataContext dataContext) {
    }

    @Override
    public boolean isCopyEnabled(@NotNull DataContext dataContext) {
        return false;
    }

    @Override
    public boolean isCopyVisible(@NotNull DataContext dataContext) {
        return false;
    }

    @Override
    public void performCut(@NotNull DataContext dataContext) {
    }

    @Override
    public boolean isCutEnabled(@NotNull DataContext dataContext) {
        return false;
    }

    @Override
    public boolean isCutVisible(@NotNull DataContext dataContext) {
        return false;
    }

    @Override
    public void deleteElement(@NotNull DataContext dataContext) {
    }

    @Override
    public boolean canDeleteElement(@NotNull DataContext dataContext) {
        return false;
    }

    @Override
    public void performPaste(@NotNull DataContext dataContext) {
    }

    @Override
    public boolean isPastePossible(@NotNull DataContext dataContext) {
        return false;
    }

    @Override
    public boolean isPasteEnabled(@NotNull DataContext dataContext) {
        return false;
    }
}
