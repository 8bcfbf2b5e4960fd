// Stand-in for IntelliJ's com.intellij.ui.table.JBTable (not in kotlin-compiler): a plain Swing JTable that
// shows its empty text while it has no rows.
package com.intellij.ui.table;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import com.intellij.util.ui.StatusText;

import org.jetbrains.annotations.NotNull;

public class JBTable extends JTable {
    private final StatusText emptyText = new StatusText();
    private boolean expandableItemsEnabled = true;

    public JBTable() {
        super();
    }

    public JBTable(TableModel model) {
        super(model);
    }

    @NotNull
    public StatusText getEmptyText() {
        return emptyText;
    }

    /**
     * The sorter that setAutoCreateRowSorter(true) installs: a plain TableRowSorter over the model.
     */
    protected TableRowSorter<TableModel> createRowSorter(TableModel model) {
        return new TableRowSorter<>(model);
    }

    @Override
    public void setAutoCreateRowSorter(boolean autoCreateRowSorter) {
        super.setAutoCreateRowSorter(autoCreateRowSorter);
        if (autoCreateRowSorter) {
            setRowSorter(createRowSorter(getModel()));
        }
    }

    public boolean isEmpty() {
        return getRowCount() == 0;
    }

    /**
     * Whether a cell too narrow for its value shows the whole value on hover; the plain table keeps
     * the flag only.
     */
    public void setExpandableItemsEnabled(boolean enabled) {
        expandableItemsEnabled = enabled;
    }

    public void stopEditing() {
        if (getCellEditor() != null) {
            getCellEditor().stopCellEditing();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (isEmpty() && !emptyText.getText().isEmpty()) {
            g.setColor(Color.GRAY);
            g.drawString(emptyText.getText(), 8, g.getFontMetrics().getHeight() * 2);
        }
    }
}
