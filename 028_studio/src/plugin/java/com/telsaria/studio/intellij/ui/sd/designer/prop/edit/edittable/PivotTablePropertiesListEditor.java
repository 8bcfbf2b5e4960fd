/*
 * Edits a pivot table property list as a one-column table of names. `activate` loads the current
 * value's `PivotTableProperty` children into the table model as beans. `buildValue` turns the rows
 * back into a new `PivotTablePropertiesList`. `collectValidateInfo` reports rows with no name. The
 * inherited `value`, `model`, `table`, `project`, `screen` and `ancestorValue` carry the state
 * between these steps.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor.LocMessageCellEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance.PivotTableFunctionEditor;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTablePropertiesList;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PivotTablePropertiesListEditor extends ObjectPropertyEditableTableEditor {
    /**
     * Property key that the built list is created with. It also picks the dialog caption through
     * `PivotTableFunctionEditor.getCaption`.
     */
    private String property;

    public PivotTablePropertiesListEditor(Project project, String property) {
        super(project);
        this.property = property;
        setTitle(PivotTableFunctionEditor.getCaption(property));
    }

    @Override
    protected ValueModelBean createNewItem() {
        return new ValueModelBean(new PivotTableProperty());
    }

    @Override
    protected List<ColumnMetaInfo<ValueModelBean, ?>> createColumnMetaInfo() {
        return ContainerUtil.immutableList(createStringEditableColumn("name"));
    }

    @Override
    protected void activate() {
        // Column 0 is the single "name" column declared in `createColumnMetaInfo`. Its editor lets
        // the name be a localized message of the current screen.
        table.getColumnModel().getColumn(0).setCellEditor(new LocMessageCellEditor(new ScreenLocMessageField(project, screen)));
        if (value == null) {
            model.setData(Collections.<ValueModelBean>emptyList());
        } else {
            // `select` drops any child that is not a `PivotTableProperty`, so other child types
            // never reach the table and are absent from the rebuilt list.
            List<ValueModelBean> items = StreamEx.of(value.getChildren()).select(PivotTableProperty.class).<ValueModelBean>map(ValueModelBean::new).toList();
            model.setData(items);
        }
    }

    @Override
    protected ValueModel buildValue() {
        // A fresh list is built on each call rather than filling `value`. Row order in the table
        // becomes child order in the result.
        PivotTablePropertiesList resultValue = new PivotTablePropertiesList(property);
        resultValue.setAncestorModel(ancestorValue);
        for (ValueModelBean bean : model.getData()) {
            resultValue.getChildren().add(bean.getValueModel());
        }
        return resultValue;
    }

    @Override
    protected void collectValidateInfo(@NotNull List<ValidationInfo> info) {
        List<ValueModelBean> vmbs = model.getData();
        // Each row with a null or empty name adds its own message. Two blank rows therefore give
        // two identical entries.
        for (int i = 0; i < vmbs.size(); i++) {
            ValueModelBean vmb = vmbs.get(i);
            String name = (String) vmb.getPropertyValue("name");
            if (StringUtil.isEmpty(name)) {
                info.add(new ValidationInfo(SdResourceBundle.message("PivotTableEditor.requiredField",
                        new Object[]{"name"})));
            }
        }
    }
}
