/*
 * Edits an aggregation setting for a designer component in a dialog form, using the flow inherited
 * from ObjectPropertyInstanceEditor. The base editProperty sets the value being edited and then
 * calls createPropertiesForm. Here that method also binds the form to a plain ValueModelBean over
 * that value, using property ids chosen by where the component sits. createFormComponent supplies
 * the Swing field for each id, each bound to the form's value, trigger and commit channels.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.prop.value.AggregationValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

public class AggregationEditor extends ObjectPropertyInstanceEditor {

    /**
     * Stores the component field directly rather than through setComponent, so only the reference
     * is kept; getPropertiesIds later walks up from it to find the enclosing table.
     */
    public AggregationEditor(Component component, Project project) {
        super(project);

        this.component = component;
        setTitle("Aggregation");
    }

    @Override
    protected ValueModel newValue() {
        return new AggregationValue();
    }

    @Override
    protected ValueModelBean getValueModelBean() {
        return new ValueModelBean<>(valueModel);
    }

    @Override
    protected void createPropertiesForm() {
        // super builds the form first; setFormBeanDataSource then needs both that form and the
        // valueModel that the base editProperty assigned just before.
        super.createPropertiesForm();
        setFormBeanDataSource();
    }

    @Override
    protected List<String> getPropertiesIds() {
        // Finds the nearest AbstractTable ancestor of the edited component. Inside a Table the ids
        // are type, editable, valueDescription and strategyClass; anywhere else they are the same
        // three without editable.
        AbstractTable table = ModelHelper.findParentComponent(component, AbstractTable.class);

        List<String> propertiesIds = new ArrayList<>();
        propertiesIds.add("type");
        if (table instanceof Table) {
            // editable property is only applicable to the standard Table
            propertiesIds.add("editable");
        }
        propertiesIds.add("valueDescription");
        propertiesIds.add("strategyClass");

        return propertiesIds;
    }

    @Override
    protected JComponent createFormComponent(FormPresentationModel<ValueModelBean> formModel, String fieldName) {
        FormValueModel fieldChannel = formModel.getModel(fieldName);
        com.jgoodies.binding.value.ValueModel triggerChannel = formModel.getTriggerChannel();
        Runnable commitTask = formModel::triggerCommit;

        JComponent field = null;
        // Each id from getPropertiesIds has a branch here; any other field name falls through and
        // returns null.
        if ("type".equals(fieldName)) {
            // Offers the five aggregation function names as the choices.
            field = JFormHelper.createComboBox(fieldChannel, Arrays.asList("SUM", "COUNT", "AVG", "MIN", "MAX"),
                    true, true);
        } else if ("editable".equals(fieldName)) {
            field = JFormHelper.createCheckBox(fieldChannel);
        } else if ("strategyClass".equals(fieldName)) {
            field = JFormHelper.createTextField(fieldChannel, triggerChannel, commitTask);
        } else if ("valueDescription".equals(fieldName)) {
            // The description is a localized message field whose default key comes from
            // defaultKeySupplier. Its inner text field is bound like the plain fields, so edits
            // reach the form's commit.
            ScreenLocMessageField descriptionField = new ScreenLocMessageField(project, screen);
            descriptionField.setDefaultKeySupplier(defaultKeySupplier("valueDescription", descriptionField));
            JFormHelper.bind(descriptionField.getTextField(), fieldChannel, triggerChannel, commitTask);
            field = descriptionField;
        }
        return field;
    }
}
