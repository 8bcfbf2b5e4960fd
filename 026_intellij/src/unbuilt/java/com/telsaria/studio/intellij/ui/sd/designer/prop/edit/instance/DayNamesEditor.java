/*
 * Edits localized display names for the seven days of the week, using the form flow of
 * ObjectPropertyInstanceEditor. Each DayOfWeek constant name becomes one property id. Each id gets
 * a localized message field, bound through a DayNameValueModelBean over the value being edited.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DayNamesValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;

import java.time.DayOfWeek;
import java.util.List;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

public class DayNamesEditor extends ObjectPropertyInstanceEditor {

    public DayNamesEditor(Project project) {
        super(project);
    }

    @Override
    protected ValueModel newValue() {
        return new DayNamesValue();
    }

    @Override
    protected void createPropertiesForm() {
        super.createPropertiesForm();
        setFormBeanDataSource();
    }

    @Override
    protected ValueModelBean getValueModelBean() {
        // The cast holds when valueModel came from newValue or the incoming value was already a
        // DayNamesValue.
        return new DayNameValueModelBean((DayNamesValue) valueModel);
    }

    @Override
    protected List<String> getPropertiesIds() {
        // Ids follow enum order from MONDAY to SUNDAY, so MONDAY's field gets the first focus from
        // the base class.
        return StreamEx.of(DayOfWeek.values())
                .map(Enum::name)
                .toList();
    }

    @Override
    protected JComponent createFormComponent(FormPresentationModel<ValueModelBean> formModel, String fieldName) {
        FormValueModel fieldChannel = formModel.getModel(fieldName);
        com.jgoodies.binding.value.ValueModel triggerChannel = formModel.getTriggerChannel();
        Runnable commitTask = formModel::triggerCommit;

        ScreenLocMessageField nameField = new ScreenLocMessageField(project, screen);
        // The field name is the day constant, so for a component with id calendar the default key
        // is calendar.MONDAY.
        nameField.setDefaultKeySupplier(defaultKeySupplier(fieldName, nameField));
        JFormHelper.bind(nameField.getTextField(), fieldChannel, triggerChannel, commitTask);

        return nameField;
    }
}
