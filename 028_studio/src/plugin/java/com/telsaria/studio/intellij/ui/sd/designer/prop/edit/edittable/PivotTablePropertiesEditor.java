/*
 * Edits the property list of a pivot table as a two-column table of "name" and "localizedName".
 * activate loads the PivotTableProperty children of the current value, or an empty table when
 * there is none. buildValue assembles a new PivotTableProperties from the rows in table order and
 * links it to the editor's ancestor model. Each row with an empty name yields a validation
 * message.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor.LocMessageCellEditor;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperty;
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

public class PivotTablePropertiesEditor extends ObjectPropertyEditableTableEditor {
    public PivotTablePropertiesEditor(Project project) {
        super(project);

        setTitle("Properties");
    }

    @Override
    protected ValueModelBean createNewItem() {
        return new ValueModelBean<>(new PivotTableProperty());
    }

    @Override
    protected List<CubaAbstractTableModel.ColumnMetaInfo<ValueModelBean, ?>> createColumnMetaInfo() {
        // Column order matters: activate expects "localizedName" to be column 1.
        return ContainerUtil.immutableList(
                createStringEditableColumn("name"),
                createStringEditableColumn("localizedName")
        );
    }

    @Override
    protected void activate() {
        // Column 1 is "localizedName", so the localized message editor applies there, while "name"
        // stays a plain string column.
        TableColumn captionColumn = table.getColumnModel().getColumn(1);

        captionColumn.setCellEditor(new LocMessageCellEditor(new ScreenLocMessageField(project, screen)));

        // Without a value the table starts empty and no children are read.
        if (value == null) {
            model.setData(Collections.emptyList());
            return;
        }

        List data = StreamEx.of(value.getChildren())
                .select(PivotTableProperty.class)
                .map(ValueModelBean::new)
                .toList();
        model.setData(data);
    }

    @Override
    protected ValueModel buildValue() {
        // A fresh container is built on each call, and the rows' value models become its children
        // in table order.
        PivotTableProperties properties = new PivotTableProperties();
        properties.setAncestorModel(ancestorValue);
        for (ValueModelBean vmb : model.getData()) {
            properties.getChildren().add(vmb.getValueModel());
        }

        return properties;
    }

    @Override
    protected void collectValidateInfo(@NotNull List<ValidationInfo> info) {
        List<ValueModelBean> data = model.getData();
        for (int i = 0; i < data.size(); i++) {
            ValueModelBean bean = data.get(i);
            // The name is read through getStringValue rather than a cast. Each row with a null or
            // empty name adds its own message, so repeated empty rows repeat the message.
            String name = bean.getStringValue("name");

            if (StringUtil.isEmpty(name)) {
                info.add(new ValidationInfo(SdResourceBundle.message("PivotTableEditor.requiredField", "name")));
            }
        }
    }
}
