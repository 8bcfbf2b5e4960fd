/*
 * Edits the rows of a pivot table as a one-column table of "value" entries, each a localized
 * message. `activate` fills the table from the `PivotTableRow` children of the current value.
 * `buildValue` builds a new `PivotTableRows` from the table contents.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable;

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor.LocMessageCellEditor;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRow;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRows;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

public class PivotTableRowsEditor extends ObjectPropertyEditableTableEditor {
    public PivotTableRowsEditor(Project project) {
        super(project);
    }

    @Override
    protected ValueModelBean createNewItem() {
        return new ValueModelBean(new PivotTableRow());
    }

    @Override
    protected List<ColumnMetaInfo<ValueModelBean, ?>> createColumnMetaInfo() {
        return ContainerUtil.immutableList(createStringEditableColumn("value"));
    }

    @Override
    protected void activate() {
        // The only column is "value". Its cells are edited as screen message keys or text.
        table.getColumnModel().getColumn(0).setCellEditor(new LocMessageCellEditor(new ScreenLocMessageField(project, screen)));
        if (value == null) {
            model.setData(Collections.<ValueModelBean>emptyList());
        } else {
            // Children of other types are filtered out and do not survive a rebuild.
            List<ValueModelBean> rows = StreamEx.of(value.getChildren()).select(PivotTableRow.class).<ValueModelBean>map(ValueModelBean::new).toList();
            model.setData(rows);
        }
    }

    @Override
    protected ValueModel buildValue() {
        // A new container is built each time, linked to the same ancestor as the value being
        // edited.
        PivotTableRows resultValue = new PivotTableRows();
        resultValue.setAncestorModel(ancestorValue);
        for (ValueModelBean vmb : model.getData()) {
            resultValue.getChildren().add(vmb.getValueModel());
        }
        return resultValue;
    }
}
