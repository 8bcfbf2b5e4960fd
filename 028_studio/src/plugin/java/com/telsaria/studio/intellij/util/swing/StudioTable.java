/*
 * Extends the IntelliJ table so it keeps a typed reference to its CubaAbstractTableModel and maps
 * selected rows back to entries of the model's data list. Subclasses can size columns as fractions
 * of the table width by overriding getColumnsSizePercents. When that array is non-empty, the
 * constructor checks it against the column count and installs a resize listener that reapplies the
 * widths. Helpers add selection listeners and double-click handlers that run either an IDE action
 * or a plain callback.
 */
package com.telsaria.studio.intellij.util.swing;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.table.JBTable;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import one.util.streamex.IntStreamEx;

import org.apache.commons.lang.ArrayUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioTable<Model extends CubaAbstractTableModel<Value>, Value> extends JBTable {

    /**
     * Typed copy of the table model, kept in step with the superclass model by the typed setModel.
     */
    private Model model;

    public StudioTable(Model model) {
        super(model);
        this.model = model;
        float[] columnsSizePercents = getColumnsSizePercents();
        if (columnsSizePercents.length > 0) {
            // The check runs once, against the columns that exist at construction, so each column
            // has exactly one fraction.
            if (columnsSizePercents.length != columnModel.getColumnCount()) {
                throw new IllegalStateException("The number of columns with a given width does not match the number of columns");
            }
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    int tableWidth = getWidth();
                    int columnCount = columnModel.getColumnCount();
                    for (int i = 0; i < columnCount; i++) {
                        // The fractions multiply the width directly, so 0.25 on an 800-pixel table
                        // gives a preferred width of 200.
                        columnModel.getColumn(i).setPreferredWidth(Math.round(tableWidth * columnsSizePercents[i]));
                    }
                }
            });
        }
    }

    @Override
    public Model getModel() {
        // Falls back to the superclass model while the field is still null, as happens when the
        // superclass constructor calls this before the field is assigned.
        if (model == null) {
            model = (Model) super.getModel();
        }

        return model;
    }

    @Override
    @Deprecated
    public void setModel(@NotNull TableModel model) {
        // The generic type erases to CubaAbstractTableModel, so any other TableModel fails here
        // with a ClassCastException before the typed overload runs.
        setModel((Model) model);
    }

    public void setModel(@NotNull Model model) {
        super.setModel(model);
        this.model = model;
    }

    public void addSelectionListener(ListSelectionListener selectionListener) {
        getSelectionModel().addListSelectionListener(selectionListener);
    }

    @Nullable
    public Value getSelectedRowValue() {
        int selectedRow = getSelectedRow();
        // getSelectedRow returns -1 when nothing is selected, which maps to a null result.
        if (selectedRow >= 0) {
            return model.getData().get(selectedRow);
        }
        return null;
    }

    public @NotNull Value getSelectedRowValueNN() {
        // Throws NullPointerException when no row is selected.
        return Objects.requireNonNull(getSelectedRowValue());
    }

    public List<Value> getSelectedRowsValues() {
        // Returns an immutable list with one value per selected index, in the order
        // getSelectedRows reports them.
        return IntStreamEx.of(getSelectedRows())
                .mapToObj(model.getData()::get)
                .toImmutableList();
    }

    public void removeSelectedRows() {
        getModel().removeRows(getSelectedRows());
    }

    public void addDoubleClickAction(AnActionButton anAction) {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Fires on the second, fourth and later even clicks of a run, but not on a single
                // or triple click.
                if (e.getClickCount() % 2 == 0) {
                    ActionManager.getInstance().tryToExecute(anAction, e, (Component) e.getSource(), null, true);
                }
            }
        });
    }

    public void addDoubleClickAction(Consumer<MouseEvent> consumer) {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() % 2 == 0) {
                    consumer.accept(e);
                }
            }
        });
    }

    @Override
    protected final TableRowSorter<TableModel> createRowSorter(TableModel model) {
        // Final, so subclasses customise sorting through the typed overload below.
        return createRowSorter((Model) model);
    }

    protected TableRowSorter<TableModel> createRowSorter(Model model) {
        return super.createRowSorter(model);
    }

    protected float[] getColumnsSizePercents() {
        // The empty default means no resize listener is installed and columns keep their normal
        // widths.
        return ArrayUtils.EMPTY_FLOAT_ARRAY;
    }

}
