/*
 * Edits a grid layout's columns value through a text field that holds the column count and a gear
 * button that opens a table of per-column flex ratios. setProperty keeps the original value and
 * builds a working copy, and both the text field and the dialog change only that copy. Each edit
 * of the count is checked: it must be an integer, at least 1, and, for a value that is not NEW, no
 * smaller than the ancestor's count. A valid count resizes the copy's column children. getValue
 * then reduces the copy to a bare "count" property when no column has a distinguishing flex.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.telsaria.studio.intellij.util.swing.StudioTable;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentValidator;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.msg.SdResourceBundle.message;

public class SdGridLayoutColumnsEditor extends SdTextFieldEditor<TextFieldWithBrowseButton> {
    /**
     * Working copy shared by the document listener, the gear button's dialog and getValue; it is
     * package-private so the nested field class can read it.
     */
    GridColumnsValue columnsValue;
    /**
     * Original value from the property item, kept only to look up its inheritance state and
     * ancestor during validation.
     */
    private GridColumnsValue sourceColumnsValue;

    /**
     * The cell editor is built first so the new editor can use it as its editing listener, and
     * only then is it initialised with that editor.
     */
    public static SdTableCellEditor createForTable(Project project) {
        SdTableCellEditor tableCellEditor = new SdTableCellEditor();
        tableCellEditor.init(new SdGridLayoutColumnsEditor(tableCellEditor, project));
        return tableCellEditor;
    }

    private SdGridLayoutColumnsEditor(@NotNull SdEditingListener listener, @NotNull Project project) {
        super(listener, project);

        JTextField textField = editorComponent.getTextField();
        // The validator must be installed on the inner text field before any typing, because
        // setComponentError looks it up and throws IllegalStateException if it is absent.
        ComponentValidator componentValidator = new ComponentValidator(this);
        componentValidator.installOn(textField);

        // Runs on every change to the text; each failed check posts a message and returns early,
        // so an invalid count never resizes the working copy.
        textField.getDocument().addDocumentListener((DocumentAdapter) e -> {
            String columnsCountString = editorComponent.getText();
            // tryParse gives null instead of throwing, so an empty string, "3a" or a number beyond
            // int range all end up in the invalid-number branch.
            Integer columnsCount = Ints.tryParse(columnsCountString);
            if (columnsCount == null) {
                setComponentError("Invalid number '" + columnsCountString + "'");
                return;
            }

            if (columnsCount < 1) {
                setComponentError("The number of columns and rows in the grid must be at least 1");
                return;
            }

            // Only inherited values are limited by their ancestor: with an ancestor of 3 columns,
            // typing 2 is rejected, while 3 or more passes.
            if (sourceColumnsValue != null && sourceColumnsValue.getInheritanceState() != InheritanceState.NEW) {
                GridColumnsValue ancestorModel = (GridColumnsValue) sourceColumnsValue.getAncestorModel();
                int ancestorColumnsCount = ancestorModel.getColumnsCount();
                if (columnsCount < ancestorColumnsCount) {
                    setComponentError("Columns count must be greater or equal " + ancestorColumnsCount);
                    return;
                }
            }

            // Clears any message left by an earlier invalid entry before the count is applied.
            setComponentError(null);

            updateRatios(columnsCount);
        });
    }

    /**
     * The validator update is posted with invokeLater instead of running inside the document
     * event; a null message clears the shown error.
     */
    private void setComponentError(String errorMessage) {
        JTextField chidlComp = editorComponent.getChildComponent();
        ApplicationManager.getApplication().invokeLater(() -> {
            ComponentValidator instance = ComponentValidator.getInstance(chidlComp)
                    .orElseThrow(() -> new IllegalStateException("ComponentValidator is missing for text field"));
            if (errorMessage != null) {
                instance.updateInfo(new ValidationInfo(errorMessage, chidlComp));
            } else {
                instance.updateInfo(null);
            }
        });
    }

    @Override
    protected TextFieldWithBrowseButton createEditorComponent() {
        return new GridLayoutColumnsField(this);
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        super.setProperty(propertyItem);
        // Later edits go to a fresh copy built by copyValue, so the property item's own value
        // object is not touched while editing.
        sourceColumnsValue = (GridColumnsValue) propertyItem.getValue();
        columnsValue = copyValue(sourceColumnsValue);
    }

    /**
     * Only the "count" property and each child's "flex" are carried over; every child is rebuilt
     * as a new GridColumnValue.
     */
    private GridColumnsValue copyValue(GridColumnsValue sourceValue) {
        GridColumnsValue valueCopy = new GridColumnsValue();
        valueCopy.setPropertyValue("count", sourceValue.getPropertyValue("count"));
        for (ValueModel sourceColValue : sourceValue.getChildren()) {
            GridColumnValue columnValueCopy = new GridColumnValue();
            columnValueCopy.setPropertyValue("flex", sourceColValue.getPropertyValue("flex"));
            valueCopy.getChildren().add(columnValueCopy);
        }
        return valueCopy;
    }

    private void updateRatios(Integer columnsCount) {
        // Nothing happens before a property has been set, or when the typed count already equals
        // the current one.
        if (columnsValue == null) {
            return;
        }
        if (columnsCount == columnsValue.getColumnsCount()) {
            return;
        }

        // The explicit count is dropped before the child list is resized to the new count.
        columnsValue.getProperties().remove("count");

        // update columns count
        int currentCount = columnsValue.getChildren().size();
        // Growing from 2 to 4 appends two columns with flex 0; shrinking removes trailing columns
        // until the list length equals the count.
        if (currentCount < columnsCount) {
            for (int i = currentCount; i < columnsCount; i++) {
                GridColumnValue columnValue = new GridColumnValue();
                columnValue.setPropertyValue("flex", 0f);
                columnsValue.getChildren().add(columnValue);
            }
        } else {
            while (columnsValue.getChildren().size() != columnsCount) {
                columnsValue.getChildren().remove(columnsValue.getColumnsCount() - 1);
            }
        }
    }

    @Override
    public GridColumnsValue getValue() {
        // check if all with zero
        boolean hasFlex = false;
        if (columnsValue.getColumnsCount() > 1) {
            float lastColumnFlex = 0;
            for (ValueModel colValue : columnsValue.getChildren()) {
                Float flex = (Float) colValue.getPropertyValue("flex");
                if (flex != null && flex != lastColumnFlex) {
                    hasFlex = true;
                    break;
                } else {
                    // A null flex counts as 0 when the next column is compared.
                    lastColumnFlex = flex != null ? flex : 0;
                }
            }
        }

        if (!hasFlex) {
            // The count is stored as a string, and the cleared children mean no per-column ratios
            // are kept.
            columnsValue.setPropertyValue("count", String.valueOf(columnsValue.getColumnsCount()));
            columnsValue.getChildren().clear();
        }

        return columnsValue;
    }

    /**
     * Text field whose gear button edits the ratios of the owning editor's working copy.
     */
    static class GridLayoutColumnsField extends TextFieldWithBrowseButton {
        final SdGridLayoutColumnsEditor editor;

        GridLayoutColumnsField(SdGridLayoutColumnsEditor editor) {
            super();
            this.editor = editor;
            getButton().setFocusable(true);
            getButton().addActionListener(e -> showDialog());
        }

        @NotNull
        protected Icon getDefaultIcon() {
            return AllIcons.General.GearPlain;
        }

        @NotNull
        protected Icon getHoveredIcon() {
            return AllIcons.General.GearPlain;
        }

        @NotNull
        protected String getIconTooltip() {
            return message("GridLayoutColumnsField.tooltip");
        }

        private void showDialog() {
            GridLayoutColumnsDialog dialog = new GridLayoutColumnsDialog(editor.project, editor.columnsValue);
            // The dialog writes into editor.columnsValue only on OK, so cancelling leaves the copy
            // unchanged; on OK that same copy is passed to stopEditing.
            if (dialog.showAndGet()) {
                editor.stopEditing(editor.columnsValue);
            }
        }
    }

    static class GridLayoutColumnsDialog extends CubaDialogWrapper {
        private GridColumnsValue columnsValue;
        private JPanel centerPanel;
        private GridLayoutColumnTableModel columnsTableModel;

        /**
         * columnsValue must be assigned before init, because init reads it to build the rows.
         */
        GridLayoutColumnsDialog(@Nullable Project project, GridColumnsValue columnsValue) {
            super(project);
            this.columnsValue = columnsValue;

            init();

            setTitle(message("GridLayoutColumnsDialog.title"));
        }

        @Override
        protected void init() {
            // One row per column reported by getColumnsCount; if there are fewer children than
            // that, the extra rows start with flex 0, and so does a child whose flex is null.
            List<ColumnFlex> columnFlexList = new ArrayList<>();
            for (int i = 0; i < columnsValue.getColumnsCount(); i++) {
                ColumnFlex columnFlex;
                if (columnsValue.getChildren().size() <= i) {
                    columnFlex = new ColumnFlex(0f);
                } else {
                    GridColumnValue columnValue = (GridColumnValue) columnsValue.getChildren().get(i);
                    Float flex = (Float) columnValue.getPropertyValue("flex");
                    columnFlex = new ColumnFlex(flex != null ? flex : 0f);
                }
                columnFlexList.add(columnFlex);
            }
            columnsTableModel = new GridLayoutColumnTableModel(columnFlexList);

            StudioTable<GridLayoutColumnTableModel, ColumnFlex> table = new StudioTable<>(columnsTableModel);

            table.setDefaultRenderer(Float.class, new NumberRenderer());

            ToolbarDecorator toolbarDecorator = ToolbarDecorator.createDecorator(table);
            toolbarDecorator.setAddActionName(message("GridLayoutColumnsDialog.column.add"));
            toolbarDecorator.setAddAction(button -> addColumn());
            toolbarDecorator.setRemoveActionName(message("GridLayoutColumnsDialog.column.remove"));
            // Removal acts on the table's selected rows; the children are updated only later, in
            // doOKAction.
            toolbarDecorator.setRemoveAction(button -> table.removeSelectedRows());

            centerPanel = new JBPanel(new StudioMigLayout(new LC().insets("0px")));
            centerPanel.add(toolbarDecorator.createPanel(), new CC().width("240px").height("200px"));

            // super.init runs last because the dialog setup obtains centerPanel through
            // createCenterPanel, so the panel must already exist.
            super.init();
        }

        @Nullable
        @Override
        protected JComponent createCenterPanel() {
            return centerPanel;
        }

        /**
         * Makes the children match the table rows. Existing children get the row's flex, extra
         * rows append new children, and children past the last row are removed.
         */
        @Override
        protected void doOKAction() {
            // remove count
            columnsValue.getProperties().remove("count");

            int columnsCount = columnsValue.getColumnsCount();

            // Looping up to the larger size covers both the case where rows were added and the
            // case where rows were removed.
            int maxCols = Math.max(columnsTableModel.size(), columnsCount);

            List<Integer> toDelete = new LinkedList<>();
            for (int i = 0; i < maxCols; i++) {
                if (i >= columnsTableModel.size()) {
                    // Inserting at the front keeps the indexes in descending order: with 4
                    // children and 2 rows, toDelete is [3, 2], so each removal leaves the
                    // positions still to be removed in place.
                    toDelete.add(0, i);
                } else {
                    final GridColumnValue value;
                    if (i < columnsCount) {
                        value = (GridColumnValue)
                                columnsValue.getChildren().get(i);
                    } else {
                        value = new GridColumnValue();
                        columnsValue.getChildren().add(value);
                    }
                    value.setPropertyValue("flex", columnsTableModel.getData().get(i).flex);
                }
            }
            for (int i : toDelete) {
                columnsValue.getChildren().remove(i);
            }

            super.doOKAction();
        }

        private void addColumn() {
            columnsTableModel.addRow(new ColumnFlex(0f));
        }
    }

    /**
     * Right-aligns the Float flex cells in the table.
     */
    static class NumberRenderer extends DefaultTableCellRenderer.UIResource {
        NumberRenderer() {
            super();
            setHorizontalAlignment(SwingConstants.RIGHT);
        }
    }

    static class GridLayoutColumnTableModel extends CubaAbstractTableModel<ColumnFlex> {
        GridLayoutColumnTableModel(@NotNull Collection<ColumnFlex> data) {
            super(data);
            this.init();
        }

        @Override
        protected List<ColumnMetaInfo<ColumnFlex, ?>> createColumnMetaInfo() {
            // The name comes from the row's current position, so the names renumber after
            // removals. indexOf matches by identity because ColumnFlex does not override equals.
            Function<ColumnFlex, String> colNameFunc = cf -> {
                int index = getData().indexOf(cf);
                return "column " + index;
            };
            return ImmutableList.<ColumnMetaInfo<ColumnFlex, ?>>builder()
                    .add(new ColumnMetaInfo<>(message("GridLayoutColumnsDialog.column.name"), colNameFunc, String.class))
                    .add(new EditableColumnMetaInfo<>(message("GridLayoutColumnsDialog.column.flex"),
                            ColumnFlex::getFlex, ColumnFlex::setFlex, Float.class))
                    .build();
        }
    }

    /**
     * Mutable table row holding one column's flex. It is stored as a primitive float, so the Float
     * passed to the constructor or setter is unboxed and must not be null.
     */
    static class ColumnFlex {
        float flex;

        ColumnFlex(Float flex) {
            this.flex = flex;
        }

        Float getFlex() {
            return flex;
        }

        void setFlex(Float flex) {
            this.flex = flex;
        }
    }
}
