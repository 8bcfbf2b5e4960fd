/*
 * Shows a dialog that edits a list-valued object property as a table of ValueModelBean rows, with
 * a toolbar to add, remove and reorder rows. Subclasses supply the columns, new rows, the loading
 * of rows (activate) and the assembly of the result (buildValue). Callers set the screen before
 * the component, because setComponent uses the screen to look up the entity. Then editProperty
 * works on a copy of the value, fills and shows the table, and OK hands the built value to the
 * commit listener. Cell text colors show whether each value is inherited from a parent or
 * modified.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.ui.CubaColor;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.DataAwarePropertyUtils;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsPropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.AnActionButtonUpdater;
import com.intellij.ui.TableUtil;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.table.JBTable;
import com.vaadin.ui.Component;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract  class ObjectPropertyEditableTableEditor extends CubaDialogWrapper implements ObjectPropertyHandler{
    protected JBTable table;
    protected CubaAbstractTableModel<ValueModelBean> model;
    protected Screen screen;
    protected Component component;
    protected Project project;
    protected CommitListener commitListener;
    @Nullable
    protected ValueModel value;
    protected JPanel mainPanel;
    @Nullable
    protected ValueModel ancestorValue;
    @Nullable
    protected Entity entity;
    protected DataAwarePropertyUtils dataAwarePropertyUtils;

    public ObjectPropertyEditableTableEditor(Project project) {
        super(project);
        this.project = project;
        isCtrlEnterCommitShortcut = true;
        setResizable(false);
        // DialogWrapper.init() calls createCenterPanel, so the table and its model already exist
        // once the constructor returns.
        init();
    }

    @Nullable
    @Override
    protected String getDimensionServiceKey() {
        // Forces a 500x300 size each time the dimension key is requested.
        setSize(500, 300);
        return super.getDimensionServiceKey();
    }

    public void setScreen(Screen screen){
        this.screen = screen;
    }

    public void setComponent(Component component) {
        this.component = component;
        // Needs screen to be set already, since findEntity receives it together with these
        // helpers.
        dataAwarePropertyUtils = new DataAwarePropertyUtils(component, project);
        entity = ObjectPropertyHelper.findEntity(screen, dataAwarePropertyUtils, component);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new StudioMigLayout(new LC().fill()));
        JPanel panel = createTablePanel();
        mainPanel.add(panel, new CC().wrap().growX().width("100%"));
        return mainPanel;
    }

    private JPanel createTablePanel() {
        model = new MyCubaAbstractTableModel();
        table = new JBTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Scales the default row height by 1.4; a 20-pixel row becomes 28, with the fraction
        // dropped by the int cast.
        table.setRowHeight((int) (table.getRowHeight() * 1.4));
        // Colors cells by the inheritance state of their value
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public java.awt.Component getTableCellRendererComponent(
                    JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {

                java.awt.Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                // Indexes the model data directly with the row the renderer receives.
                ValueModelBean valueModelBean = model.getData().get(row);
                if (valueModelBean == null) {
                    return c;
                }

                ValueModel valueModel = valueModelBean.getValueModel();

                Color color = CubaColor.BLACK;
                // Data-source values are colored only by their own state: green when taken from
                // the parent, otherwise black.
                if (valueModel instanceof DsPropertyValue) {
                    if(valueModel.getInheritanceState() == InheritanceState.PARENT){
                        color = CubaColor.GREEN;
                    }
                }else if(valueModel != null) {
                    // Other values are looked up per column by the column's name. PARENT gives
                    // green, MODIFIED gives yellow, and any other or null state stays black.
                    InheritanceState inheritanceState = ObjectPropertyHelper.getInheritanceState(model.getColumnMetaInfo().get(column).getName(), valueModel);
                    if (inheritanceState != null) {
                        switch (inheritanceState) {
                            case PARENT:
                                color = CubaColor.GREEN;
                                break;
                            case MODIFIED:
                                color = CubaColor.YELLOW;
                                break;
                        }
                    }
                }

                c.setForeground(color);

                return c;
            }
        });

        // Remove, up and down share MoveActionUpdater, so they are disabled without a selection or
        // on an inherited row. Add has no updater here.
        ToolbarDecorator toolbarDecorator = ToolbarDecorator.createDecorator(table)
                .setAddAction(button -> addNewItem())
                .setRemoveAction(button -> removeItem())
                .setMoveUpAction(button -> moveUpItem())
                .setMoveDownAction(button -> moveDownItem())
                .setToolbarPosition(ActionToolbarPosition.TOP)
                .setButtonComparator("Add", "Remove", "Up", "Down")
                .setRemoveActionUpdater(new MoveActionUpdater())
                .setMoveDownActionUpdater(new MoveActionUpdater())
                .setMoveUpActionUpdater(new MoveActionUpdater());

        return toolbarDecorator.createPanel();
    }

    // Disables the action when nothing is selected or the selected item is inherited
    class MoveActionUpdater implements AnActionButtonUpdater {
        @Override
        public boolean isEnabled(@NotNull AnActionEvent e) {

            ValueModelBean selected = getSelected();
            if (selected == null) {
                return false;
            }

            return !ObjectPropertyHelper.isInheritedItem(selected.getValueModel());
        }
    }

    /**
     * Rejects no selection and the last row. With 3 rows, index 2 meets 2 >= 2 and nothing moves.
     */
    private void moveDownItem() {
        int index = table.getSelectedRow();
        if (index < 0 || index >= model.getRowCount() - 1) {
            return;
        }
        // Moves by removing and reinserting one place lower, then keeps the moved row selected.
        ValueModelBean valueModelBean = model.removeRow(index);
        model.addRowAt(index + 1, valueModelBean);
        table.setRowSelectionInterval(index + 1, index + 1);
    }

    private void moveUpItem() {
        int index = table.getSelectedRow();
        // Row 0 cannot move up, and -1 means nothing is selected.
        if (index <= 0) {
            return;
        }
        ValueModelBean valueModelBean = model.removeRow(index);
        model.addRowAt(index - 1, valueModelBean);
        table.setRowSelectionInterval(index - 1, index - 1);
    }

    private void removeItem() {
        int index = table.getSelectedRow();
        // Drops any active cell editor and the selection before the row goes, so neither points at
        // the removed row.
        table.removeEditor();
        table.clearSelection();
        model.removeRow(index);

        // Keeps the selection at the same position, which is now the next row, or at the previous
        // row when the last row was removed. With 3 rows, removing index 2 leaves size 2, which is
        // not greater than 2, so row 1 is selected.
        if (!model.getData().isEmpty()) {
            if (model.getData().size() > index) {
                TableUtil.selectRows(table, new int[]{index});
            } else {
                TableUtil.selectRows(table, new int[]{index - 1});
            }
        }
    }

    private void addNewItem() {
        int index = table.getSelectedRow();

        if(table.getCellEditor() != null) {
            // Finishes a pending cell edit before the model changes, so the typed value is stored
            // in its row.
            table.getCellEditor().stopCellEditing();
        }
        ValueModelBean valueModelBean = createNewItem();
        // Inserts right after the selected row, or appends at the end when nothing is selected.
        if (index >= 0) {
            model.addRow(index + 1, valueModelBean);
        } else {
            model.addRow(valueModelBean);
        }

        // Looks up where the new row ended up and selects it.
        int addedItemIndex = model.indexOf(valueModelBean);
        table.setRowSelectionInterval(addedItemIndex, addedItemIndex);
    }

    /**
     * Subclasses build the row that the Add action inserts.
     */
    protected abstract ValueModelBean createNewItem();
    protected abstract List<CubaAbstractTableModel.ColumnMetaInfo<ValueModelBean, ?>> createColumnMetaInfo();

    @Override
    public void editProperty(@Nullable Object value, CommitListener listener) {
        commitListener = listener;
        this.value = value == null ? null : ((ValueModel)value).copy();
        ancestorValue = value == null ? null : ((ValueModel)value).getAncestorModel();

        // Subclass hook that fills the model, presumably from value and ancestorValue; row 0 is
        // then selected if any rows exist.
        activate();

        if (!model.getData().isEmpty()) {
            table.setRowSelectionInterval(0, 0);
        }

        show();
    }

    protected abstract void activate();

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // Keeps the base dialog's validation results and appends the subclass's own.
        List<ValidationInfo> list = new ArrayList<>(super.doValidateAll());
        collectValidateInfo(list);
        return list;
    }

    /**
     * Hook for extra validation messages; the default adds none.
     */
    protected void collectValidateInfo(@NotNull List<ValidationInfo> info) {

    }

    @Override
    protected void doOKAction() {
        commit();
    }

    protected void commit() {
        // Nothing is committed and the dialog stays open while the OK action is disabled.
        if (!getOKAction().isEnabled()) {
            return;
        }
        ValueModel valueModel = buildValue();
        commitListener.commitValue(valueModel);
        // Exit code 0 is DialogWrapper's OK exit code.
        close(0);
    }

    /**
     * Subclasses turn the current table rows into the value passed to the commit listener.
     */
    protected abstract ValueModel buildValue();

    /**
     * Returns null when no row is selected; the selected table row is used directly as the index
     * into the model data.
     */
    protected ValueModelBean getSelected() {
        int index = table.getSelectedRow();
        if (index < 0) {
            return null;
        }
        return model.getData().get(index);
    }

    /**
     * The column title doubles as the property key for both reading and writing, and read values
     * are cast to String.
     */
    public CubaAbstractTableModel.EditableColumnMetaInfo<ValueModelBean, String> createStringEditableColumn(String title) {
        return new CubaAbstractTableModel.EditableColumnMetaInfo<>(
                title,
                o -> (String) o.getPropertyValue(title),
                (o, newValue) -> o.setPropertyValue(title, newValue),
                String.class
        );
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return table;
    }

    /**
     * Table model that takes its columns from the enclosing editor's abstract
     * createColumnMetaInfo, so each subclass defines the table's columns.
     */
    class MyCubaAbstractTableModel extends CubaAbstractTableModel<ValueModelBean>{
        public MyCubaAbstractTableModel() {
            super();
            init();
        }

        @Override
        protected List<ColumnMetaInfo<ValueModelBean, ?>> createColumnMetaInfo() {
            return ObjectPropertyEditableTableEditor.this.createColumnMetaInfo();
        }
    }
}
