/*
 * Edits a month-names value in a dialog with one localized-message text field per calendar month.
 * The inner bean maps each form property, a Month enum name, onto a child of the MonthNamesValue.
 * It matches children by their "month" property and reads or writes their "value" property. A
 * month with no child reads as null and gets a new MonthValue child when it is first set.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.ui.sd.layout.model.prop.value.MonthNamesValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.MonthValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;

import java.time.Month;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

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
        // The base method builds the form. Binding the bean afterwards relies on valueModel
        // already being set, which editProperty does before calling this method.
        super.createPropertiesForm();
        setFormBeanDataSource();
    }

    @Override
    protected ValueModelBean getValueModelBean() {
        return new MonthValueModelBean((MonthNamesValue) valueModel);
    }

    @Override
    protected List<String> getPropertiesIds() {
        // Yields the twelve enum names JANUARY through DECEMBER in calendar order, so JANUARY is
        // the field that receives initial focus.
        return StreamEx.of(Month.values()).map(Enum::name).toList();
    }

    @Override
    protected JComponent createFormComponent(FormPresentationModel<ValueModelBean> formModel, String propertyName) {
        FormValueModel model = formModel.getModel(propertyName);
        com.jgoodies.binding.value.ValueModel triggerChannel = formModel.getTriggerChannel();
        Runnable doCommit = formModel::triggerCommit;
        // The field is built with the screen stored by setScreen, which is null if setScreen was
        // never called.
        LocMessageField textField = new ScreenLocMessageField(project, screen);
        JFormHelper.bind(textField.getTextField(), model, triggerChannel, doCommit);
        return textField;
    }

    class MonthValueModelBean extends ValueModelBean<MonthNamesValue> {

        public MonthValueModelBean(MonthNamesValue valueModel) {
            super(valueModel);
        }

        @Override
        public String getPropertyValue(String name) {
            return getMonthValue(name);
        }

        @Override
        public void setPropertyValue(String name, Object value) {
            if (name == null)
                return;

            // Matching is on the month property alone, and the first matching child is the one
            // updated. For example, setting MARCH to "Mar" twice adds one child on the first call
            // and overwrites its value on the second.
            ValueModel monthValueModel = StreamEx.of(valueModel.getChildren())
                    .findFirst(c -> name.equals(c.getPropertyValue("month")))
                    .orElse(null);
            if (monthValueModel == null) {
                monthValueModel = new MonthValue();
                monthValueModel.setPropertyValue("month", name);
                monthValueModel.setPropertyValue("value", value);
                valueModel.getChildren().add(monthValueModel);
            } else
                monthValueModel.setPropertyValue("value", value);
        }

        @Nullable
        private String getMonthValue(String month) {
            for (ValueModel childModel : valueModel.getChildren()) {
                if (childModel instanceof MonthValue && Objects.equals(childModel.getPropertyValue("month"), month))
                    return (String) childModel.getPropertyValue("value");
            }
            return null;
        }

    }
}
