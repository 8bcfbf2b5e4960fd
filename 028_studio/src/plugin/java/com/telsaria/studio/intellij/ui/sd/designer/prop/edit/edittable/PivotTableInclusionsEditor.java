/*
 * Edits one pivot table inclusion list, named by the property string passed to the constructor, as
 * a table of names with a button column. activate loads the PivotTableInclusionProperty children
 * as MyValueModelBean rows. It also installs a button in column 1 that opens an
 * InclusionPropertyValueEditor on that row's model, and the callback replaces the row's children
 * with those of the edited result. buildValue then assembles a new PivotTableInclusions for the
 * same property from the rows in table order.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor.LocMessageCellEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance.PivotTableFunctionEditor;
import com.telsaria.studio.intellij.util.swing.ButtonTableColumn;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableInclusionProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableInclusions;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.table.TableColumn;

import one.util.streamex.StreamEx;

public class PivotTableInclusionsEditor extends ObjectPropertyEditableTableEditor {
    private static final String VALUES = "values";


    /**
     * Used both for the dialog title and as the argument to PivotTableInclusions in buildValue.
     */
    private String property;

    public PivotTableInclusionsEditor(Project project, String property) {
        super(project);
        this.property = property;

        setTitle(PivotTableFunctionEditor.getCaption(property));
    }

    @Override
    protected ValueModelBean createNewItem() {
        // New rows are MyValueModelBean, like loaded rows, so the "values" column can read the
        // row's own model for them too.
        return new MyValueModelBean(new PivotTableInclusionProperty());
    }

    @Override
    protected List<CubaAbstractTableModel.ColumnMetaInfo<ValueModelBean, ?>> createColumnMetaInfo() {
        return ImmutableList.of(
                createStringEditableColumn("name"),
                new CubaAbstractTableModel.EditableColumnMetaInfo<>(VALUES, o -> (ValueModel) o.getPropertyValue(VALUES),
                        (p, v) -> p.setPropertyValue(VALUES, v), ValueModel.class)
        );
    }

    @Override
    protected void activate() {
        TableColumn captionColumn = table.getColumnModel().getColumn(0);

        captionColumn.setCellEditor(new LocMessageCellEditor(new ScreenLocMessageField(project, screen)));

        // Column 1 is the "values" column, and its button runs the action below for the clicked
        // row.
        ButtonTableColumn aggregationColumn = new ButtonTableColumn(table, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only a CellActionEvent carries the row. Any other event maps to -1, and the
                // action then does nothing.
                int editingRow = e instanceof ButtonTableColumn.CellActionEvent ?
                        ((ButtonTableColumn.CellActionEvent) e).getEditingRow() : -1;

                if (editingRow < 0) {
                    return;
                }

                ValueModelBean selectedBean = model.getData().get(editingRow);
                if (selectedBean == null) {
                    return;
                }

                InclusionPropertyValueEditor editor = new InclusionPropertyValueEditor(project);
                ValueModel valueModel = selectedBean.getValueModel();

                // The callback clears the row's children and then copies in the children of the
                // edited model. If the result is not a ValueModel, the row is left with no
                // children. Example: a row holding two values that is edited down to one ends with
                // that one child.
                editor.editProperty(valueModel, vModel -> {
                    valueModel.getChildren().clear();
                    if (vModel instanceof ValueModel) {
                        valueModel.getChildren().addAll(((ValueModel) vModel).getChildren());
                    }
                });
            }
        }, 1);

        // Without a value the table starts empty, and the button column above is still installed.
        if (value == null) {
            model.setData(Collections.emptyList());
            return;
        }

        List data = StreamEx.of(value.getChildren())
                .select(PivotTableInclusionProperty.class)
                .map(MyValueModelBean::new)
                .toList();
        model.setData(data);
    }

    @Override
    protected ValueModel buildValue() {
        // The new container carries the property string the editor was opened with, and the rows
        // become its children in table order.
        PivotTableInclusions inclusions = new PivotTableInclusions(property);
        inclusions.setAncestorModel(ancestorValue);
        for (ValueModelBean vmb : model.getData()) {
            inclusions.getChildren().add(vmb.getValueModel());
        }

        return inclusions;
    }

    class MyValueModelBean extends ValueModelBean<PivotTableInclusionProperty> {
        public MyValueModelBean(PivotTableInclusionProperty valueModel) {
            super(valueModel);
        }

        @Override
        public Object getPropertyValue(String propertyName) {
            if (VALUES.equals(propertyName)) {
                // Returns the wrapped inclusion property itself, which is what the "values" column
                // shows.
                return valueModel;
            }
            else {
                return super.getPropertyValue(propertyName);
            }
        }

        @Override
        public void setPropertyValue(String propertyName, Object propertyValue) {
            // Writes to "values" are dropped, so nested values change only through the button
            // dialog's callback.
            if (VALUES.equals(propertyName)) {
                // read-only
            }
            else {
                super.setPropertyValue(propertyName, propertyValue);
            }
        }
    }
}
