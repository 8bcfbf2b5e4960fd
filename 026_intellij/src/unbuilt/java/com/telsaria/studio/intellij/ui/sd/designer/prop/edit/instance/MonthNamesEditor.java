package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.ui.sd.layout.model.prop.value.MonthNamesValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;

import java.time.Month;
import java.util.List;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

/**
 * Dialog for one localized name per month, giving twelve fields keyed by Month constant names.
 */
public class MonthNamesEditor extends ObjectPropertyInstanceEditor {

    public MonthNamesEditor(Project project) {
        super(project);
    }

    @Override
    protected ValueModel newValue() {
        return new MonthNamesValue();
    }

    @Override
    protected void createPropertiesForm() {
        super.createPropertiesForm();
        // The form exists only after the base call, so the data source is set afterwards.
        setFormBeanDataSource();
    }

    @Override
    protected ValueModelBean getValueModelBean() {
        // The cast expects a MonthNamesValue. newValue() supplies one, and any copied value passed
        // in must be of that type too.
        return new MonthValueModelBean((MonthNamesValue) valueModel);
    }

    @Override
    protected List<String> getPropertiesIds() {
        // Ids follow enum order, JANUARY through DECEMBER, so JANUARY receives the initial focus.
        return StreamEx.of(Month.values())
                .map(Enum::name)
                .toList();
    }

    @Override
    protected JComponent createFormComponent(FormPresentationModel<ValueModelBean> formModel, String fieldName) {
        FormValueModel fieldChannel = formModel.getModel(fieldName);
        com.jgoodies.binding.value.ValueModel triggerChannel = formModel.getTriggerChannel();
        Runnable commitTask = formModel::triggerCommit;

        ScreenLocMessageField nameField = new ScreenLocMessageField(project, screen);
        // The field name is the month name, so with component id "calendar" the key is
        // "calendar.JANUARY".
        nameField.setDefaultKeySupplier(defaultKeySupplier(fieldName, nameField));
        JFormHelper.bind(nameField.getTextField(), fieldChannel, triggerChannel, commitTask);

        return nameField;
    }
}
