/*
 * Edits the column list of a pivot table as a one-column table of "value" entries. activate loads
 * the PivotTableColumn children of the current value, or an empty table when there is none.
 * buildValue assembles a new PivotTableColumns from the rows instead of editing the value object
 * in place. Each row whose value is empty produces a validation message.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor.LocMessageCellEditor;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;

import javax.swing.table.TableColumn;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PivotTableColumnsEditor extends ObjectPropertyEditableTableEditor {
    public PivotTableColumnsEditor(Project project) {
        super(project);

        setTitle("Columns");
    }

    @Override
    protected ValueModelBean createNewItem() {
        return new ValueModelBean<>(new PivotTableColumn());
    }

    @Override
    protected List<CubaAbstractTableModel.ColumnMetaInfo<ValueModelBean, ?>> createColumnMetaInfo() {
        return ContainerUtil.immutableList(
                createStringEditableColumn("value")
        );
    }

    @Override
    protected void activate() {
        // Column 0 is the only column, "value", and its cells are edited through a localized
        // message field for the current project and screen.
        TableColumn captionColumn = table.getColumnModel().getColumn(0);

        captionColumn.setCellEditor(new LocMessageCellEditor(new ScreenLocMessageField(project, screen)));

        // Without a value the table starts empty and the scan of children below is skipped.
        if (value == null) {
            model.setData(Collections.emptyList());
            return;
        }

        List data = StreamEx.of(value.getChildren())
                .select(PivotTableColumn.class)
                .map(ValueModelBean::new)
                .toList();
        model.setData(data);
    }

    @Override
    protected ValueModel buildValue() {
        // A fresh container is built on every call and linked to the editor's ancestorValue, and
        // the rows' value models become its children in table order.
        PivotTableColumns pivotTableColumns = new PivotTableColumns();
        pivotTableColumns.setAncestorModel(ancestorValue);
        for (ValueModelBean vmb : model.getData()) {
            pivotTableColumns.getChildren().add(vmb.getValueModel());
        }

        return pivotTableColumns;
    }

    @Override
    protected void collectValidateInfo(@NotNull List<ValidationInfo> info) {
        List<ValueModelBean> data = model.getData();
        for (int i = 0; i < data.size(); i++) {
            ValueModelBean bean = data.get(i);
            // The cast takes the "value" property to be a String. One message is added for each
            // empty row, so repeated empty rows repeat the message.
            String caption = (String) bean.getPropertyValue("value");

            if (StringUtil.isEmpty(caption)) {
                info.add(new ValidationInfo(SdResourceBundle.message("PivotTableEditor.requiredField", "value")));
            }
        }
    }
}
