/*
 * Dialog editor for per-weekday names, showing one localized message field per `DayOfWeek`
 * constant. The fields are bound through a `DayNameValueModelBean`. The bean maps each field name,
 * such as "TUESDAY", to the matching day child of a `DayNamesValue`.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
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
        // The bean is bound only after the base class has built the form.
        setFormBeanDataSource();
    }

    @Override
    protected ValueModelBean getValueModelBean() {
        // The cast assumes the edited model is a `DayNamesValue`, which is the type `newValue`
        // creates.
        return new DayNameValueModelBean(this, (DayNamesValue) valueModel);
    }

    @Override
    protected List<String> getPropertiesIds() {
        // Yields seven ids, MONDAY through SUNDAY, in enum order. These also set the form's field
        // order.
        return StreamEx.of(DayOfWeek.values()).map(Enum::name).toList();
    }

    @Override
    protected JComponent createFormComponent(FormPresentationModel<ValueModelBean> formModel, String fieldName) {
        FormValueModel fieldModel = formModel.getModel(fieldName);
        com.jgoodies.binding.value.ValueModel changeTrigger = formModel.getTriggerChannel();
        Runnable fireEvent = formModel::triggerCommit;
        LocMessageField field = new ScreenLocMessageField(project, screen);
        // Edits in the text field are written through to the bean via the form's trigger channel,
        // and `triggerCommit` is run as the commit callback.
        JFormHelper.bind(field.getTextField(), fieldModel, changeTrigger, fireEvent);
        return field;
    }
}
