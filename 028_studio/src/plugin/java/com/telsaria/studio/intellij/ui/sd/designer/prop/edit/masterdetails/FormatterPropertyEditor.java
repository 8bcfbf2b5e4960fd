/*
 * Dialog editor for a formatter value that exposes only its class attribute. getPropertiesIds
 * limits the form to that one id, createPropertiesForm builds the base form and then binds its
 * data source, and createFormComponent supplies a required text field for the class.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance.ObjectPropertyInstanceEditor;
import com.telsaria.studio.intellij.ui.validation.RequiredValidator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

/**
 * Dialog that edits a FormatterValue: the formatter's class, its one attribute.
 */
public class FormatterPropertyEditor extends ObjectPropertyInstanceEditor {

    public FormatterPropertyEditor(Project project) {
        super(project);
        setTitle("Formatter");
    }

    @Override
    protected ValueModel newValue() {
        // A fresh, empty formatter value.
        return new FormatterValue();
    }

    @Override
    protected ValueModelBean getValueModelBean() {
        // Each call wraps the current valueModel in a new bean.
        return new ValueModelBean<>(valueModel);
    }

    @Override
    protected List<String> getPropertiesIds() {
        // A single-element list, so the form has only the class row.
        return Collections.singletonList(FormatterValue.CLASS);
    }

    @Override
    protected void createPropertiesForm() {
        super.createPropertiesForm();
        // Runs after the base form is built, so binding acts on the form the superclass just
        // created.
        setFormBeanDataSource();
    }

    @Override
    protected JComponent createFormComponent(FormPresentationModel<ValueModelBean> formPresentationModel, String propertyId) {
        // Only the class attribute gets a field.
        if (!FormatterValue.CLASS.equals(propertyId)) {
            // Any other id gets no component.
            return null;
        }
        FormValueModel model = formPresentationModel.getModel(propertyId);
        JComponent field = JFormHelper.createTextField(model, formPresentationModel.getTriggerChannel(),
                formPresentationModel::triggerCommit);
        // The validator is tied to this field, so a blank class is reported there with a message
        // naming the property id.
        model.addValidator(new RequiredValidator(MainResourceBundle.message("fieldRequiredMsg", propertyId), field));
        return field;
    }
}
