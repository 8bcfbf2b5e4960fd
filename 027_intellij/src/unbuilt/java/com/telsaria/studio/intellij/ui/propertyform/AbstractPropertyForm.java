/*
 * A panel that builds one input per bean property through a FormFieldFactory and keeps a label and
 * component per property name, leaving placement to subclasses through attachField.
 * setBeanDataSource must come first. It creates the FormPresentationModel that the factory binds
 * fields to and that the getters, validation and commit go through, and it replaces any fields
 * from an earlier bean. Visibility, enabled state and required validation are then changed by
 * property name, and the visibility and enabled setters ignore properties without a field.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import com.telsaria.studio.intellij.ui.validation.RequiredValidator;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Pair;

import java.awt.LayoutManager;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class AbstractPropertyForm<T> extends JPanel {
    protected FormFieldFactory<T> formFieldFactory;

    /**
     * Keyed by property id in insertion order, so getPropertyIds lists fields in the order they
     * were added; the label half of a pair may be null.
     */
    protected Map<String, Pair<JLabel, JComponent>> formFields = new LinkedHashMap<>();
    /**
     * Null until setBeanDataSource; getBean, getValueModel, getPropertyValue, setRequiredField and
     * validateForm use it without a null check.
     */
    protected FormPresentationModel<T> presentationModel;

    public AbstractPropertyForm(LayoutManager layout, FormFieldFactory<T> formFieldFactory) {
        super(layout);
        this.formFieldFactory = formFieldFactory;
    }

    public T getBean() {
        return presentationModel.getBean();
    }

    public FormValueModel getValueModel(String propertyName) {
        return presentationModel.getModel(propertyName);
    }

    public Object getPropertyValue(String propertyName) {
        return presentationModel.getValue(propertyName);
    }

    @SuppressWarnings("unchecked")
    public <ValueType> ValueType getPropertyValueTyped(String propertyName) {
        // Unchecked cast: a wrong ValueType only fails with ClassCastException where the caller
        // assigns the result.
        return (ValueType) getPropertyValue(propertyName);
    }

    public void setPropertyValue(String propertyName, Object value) {
        // A field wrapped in SFieldWithActions is unwrapped so the checks below see the inner
        // input.
        JComponent component = getField(propertyName);
        if (component instanceof SFieldWithActions) {
            component = ((SFieldWithActions) component).getField();
        }
        // Text inputs show value.toString() and a null value clears the text; the model then gets
        // the original object, not the string.
        if (component instanceof JTextField) {
            ((JTextField) component).setText(value != null ? value.toString() : null);
            presentationModel.setValue(propertyName, value);
        } else if (component instanceof TextFieldWithBrowseButton) {
            ((TextFieldWithBrowseButton) component).getTextField().setText(value != null ? value.toString() : null);
            presentationModel.setValue(propertyName, value);
        } else if (component instanceof JCheckBox) {
            ((JCheckBox) component).setSelected(Boolean.TRUE.equals(value));
        } else if (component instanceof JComboBox) {
            ((JComboBox) component).setSelectedItem(value);
            presentationModel.setValue(propertyName, value);
        } else { // non-standard field. Can be an entity combobox etc.
            // Other component types, or a property with no field, get only the model update.
            presentationModel.setValue(propertyName, value);
        }
    }

    @Nullable
    public JComponent getField(String propertyName) {
        Pair<JLabel, JComponent> fields = formFields.get(propertyName);

        return fields != null ? fields.second : null;
    }

    public void setBeanDataSource(T bean, Collection<String> propertyIds) {
        // A new model per bean, so value models handed out for an earlier bean are no longer the
        // form's.
        presentationModel = new FormPresentationModel<>(bean);

        // Old components leave the panel before new ones are added, or the layout would hold both
        // sets.
        removeAllFields();

        for (String propertyId : propertyIds) {
            // A property for which the factory returns null gets no field, so getPropertyIds can
            // hold fewer ids than propertyIds.
            addFormField(propertyId);
        }

        // Called once every field has been created and bound to the new model.
        presentationModel.initialPropertyChange();
    }

    protected void removeAllFields() {
        for (Pair<JLabel, JComponent> fields : formFields.values()) {
            if (fields.first != null) {
                fields.first.getParent().remove(fields.first);
            }
            fields.second.getParent().remove(fields.second);
        }
        formFields.clear();
    }

    public Collection<String> getPropertyIds() {
        // This is the live key view of formFields, so it changes when fields are replaced.
        return formFields.keySet();
    }

    protected void addFormField(String propertyId) {
        JComponent component = formFieldFactory.createComponent(presentationModel, propertyId);
        if (component == null) {
            return;
        }

        attachField(propertyId, component);
    }

    protected abstract void attachField(String propertyId, JComponent component);

    public void setVisibleField(String propertyId, boolean visible) {
        if (!formFields.containsKey(propertyId)) {
            return;
        }

        Pair<JLabel, JComponent> fields = formFields.get(propertyId);

        if (fields.first != null) {
            fields.first.setVisible(visible);
        }
        fields.second.setVisible(visible);
    }

    public boolean isVisibleField(String propertyId) {
        if (!formFields.containsKey(propertyId)) {
            return false;
        }

        return formFields.get(propertyId).second.isVisible();
    }

    public void setRequiredField(String propertyId, boolean requiredField) {

        FormValueModel vm = getValueModel(propertyId);
        // Adding is skipped when a RequiredValidator is already present and removal when none is,
        // so repeated calls with the same flag change nothing; the message takes getFieldName, so
        // a subclass override changes it too.
        RequiredValidator requiredValidator = vm.getValidator(RequiredValidator.class);
        if (requiredField && requiredValidator == null) {
            vm.addValidator(new RequiredValidator(String.format("Field %s is required", getFieldName(propertyId)),
                    getField(propertyId)));
        } else if (!requiredField && requiredValidator != null) {
            vm.removeValidator(requiredValidator);
        }
    }

    public void setEnabledField(String propertyId, boolean enabledField) {
        if (!formFields.containsKey(propertyId)) {
            return;
        }

        formFields.get(propertyId).second.setEnabled(enabledField);
    }

    protected String getFieldName(String propertyId) {
        // The default caption is the raw property id; SimplePropertyForm also uses it for label
        // text.
        return propertyId;
    }

    public List<ValidationInfo> validateForm() {
        return presentationModel.validate();
    }

    public void triggerCommit() {
        // Before setBeanDataSource there is no model, and this does nothing.
        if (presentationModel != null) {
            presentationModel.triggerCommit();
        }
    }
}
