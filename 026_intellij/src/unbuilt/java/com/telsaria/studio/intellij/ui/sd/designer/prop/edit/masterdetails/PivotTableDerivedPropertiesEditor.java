/*
 * Master-details editor for a pivot table's derived properties. activate turns each
 * PivotTableDerivedProperty child of the current value into a DerivedPropertiesModel row, or
 * clears the rows when there is no value. Each row is listed in a caption-only table and edited in
 * a caption/function form. buildValue assembles a fresh PivotTableDerivedProperties from the rows
 * in table order. doValidateAll adds a required-caption error for each row whose caption is blank.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.telsaria.studio.intellij.ui.propertyform.SimplePropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.DerivedPropertiesModel;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableDerivedProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableDerivedProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class PivotTableDerivedPropertiesEditor extends ObjectPropertyMasterDetailsEditor<DerivedPropertiesModel> {

    public PivotTableDerivedPropertiesEditor(Project project) {
        super(project);
        setTitle("Derived Properties");
        init();
    }

    @Override
    protected void activate() {
        if (value == null) {
            model.setData(Collections.emptyList());
        } else {
            List<DerivedPropertiesModel> data = new ArrayList<>();
            for (ValueModel childValue : value.getChildren()) {
                // Children of any other type are left out of the rows, so a value rebuilt by
                // buildValue no longer contains them.
                if (childValue instanceof PivotTableDerivedProperty)
                    data.add(new DerivedPropertiesModel(childValue));
            }
            model.setData(data);
        }
    }

    @Override
    protected ValueModel buildValue() {
        PivotTableDerivedProperties propertiesValue = new PivotTableDerivedProperties();
        // The new value is linked to ancestorValue, and each row's underlying item is appended in
        // row order.
        propertiesValue.setAncestorModel(ancestorValue);
        for (DerivedPropertiesModel item : model.getData()) {
            propertiesValue.getChildren().add(item.getItem());
        }
        return propertiesValue;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> validationInfos = new ArrayList<>(super.doValidateAll());
        for (DerivedPropertiesModel item : model.getData()) {
            AbstractPropertyForm<DerivedPropertiesModel> form = findFormByValue(item);
            // Rows with no form are skipped. isBlank counts null, "" and whitespace such as "  "
            // as missing, and attaches the error to that form's caption field.
            if (form != null) {
                if (StringUtils.isBlank(item.getCaption())) {
                    validationInfos.add(new ValidationInfo(SdResourceBundle.message("PivotTableEditor.requiredField", "caption"), form.getField("caption")));
                }
            }
        }
        return validationInfos;
    }

    @NotNull
    @Override
    protected AbstractPropertyForm<DerivedPropertiesModel> createPropertiesForm(DerivedPropertiesModel item) {
        SimplePropertyForm<DerivedPropertiesModel> form = new SimplePropertyForm<>(new DerivedFormFieldFactory());
        // Only caption and function are editable; DerivedFormFieldFactory builds their fields.
        form.setBeanDataSource(item, Arrays.asList("caption", "function"));
        return form;
    }

    @NotNull
    @Override
    protected DerivedPropertiesModel createNewItem() {
        // Each added row wraps a fresh, empty PivotTableDerivedProperty, so its caption starts out
        // missing until the user fills it in.
        return new DerivedPropertiesModel(new PivotTableDerivedProperty());
    }

    @Override
    protected List<ColumnMetaInfo<DerivedPropertiesModel, ?>> createColumnMetaInfo() {
        // The master table shows a single String column, the caption.
        return ImmutableList.of(
                new ColumnMetaInfo<>("caption", DerivedPropertiesModel::getCaption, String.class)
        );
    }

}
