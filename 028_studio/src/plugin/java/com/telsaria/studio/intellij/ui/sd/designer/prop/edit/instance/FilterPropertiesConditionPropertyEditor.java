/*
 * Dialog editor for a filter properties condition with three fields. "include" and "exclude" are
 * plain text fields. "excludeProperties" is an editor field that completes entity attribute names.
 * Values are read from and written to the condition's own properties through a plain
 * `ValueModelBean`.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeAutoCompletionField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeTextCompletionProvider;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertiesCondition;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.intellij.ui.EditorTextField;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

public class FilterPropertiesConditionPropertyEditor extends ObjectPropertyInstanceEditor {
    /**
     * These constants serve both as form field names and as the property keys stored on the
     * condition.
     */
    public static final String INCLUDE = "include";
    public static final String EXCLUDE = "exclude";
    public static final String EXCLUDE_PROPERTIES = "excludeProperties";

    public FilterPropertiesConditionPropertyEditor(Project project) {
        super(project);
    }

    @Override
    protected ValueModel newValue() {
        return new FilterPropertiesCondition();
    }

    @Override
    protected void createPropertiesForm() {
        super.createPropertiesForm();
        setFormBeanDataSource();
    }

    @Override
    protected ValueModelBean getValueModelBean() {
        // The condition's properties are accessed directly by field name, with no mapping layer
        // between them.
        return new ValueModelBean(this.valueModel);
    }

    @Override
    protected List<String> getPropertiesIds() {
        return Arrays.asList(INCLUDE, EXCLUDE, EXCLUDE_PROPERTIES);
    }

    @Override
    protected JComponent createFormComponent(FormPresentationModel<ValueModelBean> formModel, String fieldName) {
        FormValueModel fieldModel = formModel.getModel(fieldName);
        com.jgoodies.binding.value.ValueModel trigger = formModel.getTriggerChannel();
        Runnable runnable = formModel::triggerCommit;

        JComponent component = null;
        if (INCLUDE.equals(fieldName) || EXCLUDE.equals(fieldName)) {
            // Both fields are plain text inputs that commit through the form's trigger channel.
            component = JFormHelper.createTextField(fieldModel, trigger, runnable);
        } else if (EXCLUDE_PROPERTIES.equals(fieldName)) {
            // Completion suggestions come from the entity attributes known to
            // `dataAwarePropertyUtils`.
            EntityAttributeAutoCompletionField c = new EntityAttributeAutoCompletionField(project,
                    new EntityAttributeTextCompletionProvider(project, dataAwarePropertyUtils));
            // The cast relies on the completion field wrapping an `EditorTextField`, which is the
            // component that gets bound.
            EditorTextField etf = (EditorTextField) c.getChildComponent();

            JFormHelper.bindAndInit(etf, fieldModel, runnable);
            component = c;
        }
        // Any field name other than the three constants yields null.
        return component;
    }
}
