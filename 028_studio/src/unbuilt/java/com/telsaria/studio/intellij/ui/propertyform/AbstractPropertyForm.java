/*
 * A panel that builds a form for one bean. setBeanDataSource creates a FormPresentationModel,
 * replaces the existing fields with components from the FormFieldFactory, which subclasses place
 * through attachField, and then fires the initial change events. formFields, keyed by property,
 * holds the label and component pairs that the lookup methods use for values, visibility, enabled
 * state and required validators. validateForm returns the model's collected validation failures.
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
     * LinkedHashMap keeps the fields in the order they were added; the label half of a pair may be
     * null.
     */
    protected Map<String, Pair<JLabel, JComponent>> formFields = new LinkedHashMap<>();
    /**
     * Null until setBeanDataSource runs; most accessors need it set, and only triggerCommit checks
     * for null.
     */
    protected FormPresentationModel<T> presentationModel;

    public AbstractPropertyForm(LayoutManager layout, FormFieldFactory<T> formFieldFactory) {
        super(layout);

        this.formFieldFactory = formFieldFactory;
    }

    @SuppressWarnings("unchecked")
    public T getBean() {
        return (T) presentationModel.getBean();
    }

    public FormValueModel getValueModel(String propertyId) {
        return presentationModel.getModel(propertyId);
    }

    public Object getPropertyValue(String propertyId) {
        return presentationModel.getValue(propertyId);
    }

    public <ValueType> ValueType getPropertyValueTyped(String propertyId) {
        // Unchecked cast: the caller's expected type is not verified here, so a mismatch fails
        // where the result is used.
        return (ValueType) getPropertyValue(propertyId);
    }

    /**
     * Unwraps SFieldWithActions to its inner field. Text fields get the text and also write the
     * model. Check boxes and combo boxes update only the component, and a check box is ticked only
     * for Boolean.TRUE. Any other component, or a property with no field, writes the model
     * directly.
     */
    public void setPropertyValue(String propertyId, Object value) {
        JComponent component = getField(propertyId);

        if (component instanceof SFieldWithActions) {
            component = ((SFieldWithActions) component).getField();
        }

        if (component instanceof JTextField) {
            ((JTextField) component).setText(value != null ? value.toString() : null);
            presentationModel.setValue(propertyId, value);
        } else if (component instanceof TextFieldWithBrowseButton) {
            ((TextFieldWithBrowseButton) component).getTextField().setText(value != null ? value.toString() : null);
            presentationModel.setValue(propertyId, value);
        } else if (component instanceof JCheckBox) {
            ((JCheckBox) component).setSelected(Boolean.TRUE.equals(value));
        } else if (component instanceof JComboBox) {
            ((JComboBox) component).setSelectedItem(value);
        } else {
            presentationModel.setValue(propertyId, value);
        }
    }

    @Nullable
    public JComponent getField(String propertyName) {
        if (!formFields.containsKey(propertyName))
            return null;

        return formFields.get(propertyName).second;
    }

    public void setBeanDataSource(T bean, Collection<String> fieldExpressions) {
        presentationModel = new FormPresentationModel<>(bean);

        // The new model is assigned first so the factory builds the new fields against it; initial
        // change events fire only once all fields exist.
        removeAllFields();

        for (String property : fieldExpressions) {
            addFormField(property);
        }

        presentationModel.initialPropertyChange();
    }

    protected void removeAllFields() {
        for (Pair<JLabel, JComponent> fieldPair : formFields.values()) {
            // Each part is removed from its own parent, so every component must still be attached
            // when this runs.
            if (fieldPair.first != null) {
                fieldPair.first.getParent().remove(fieldPair.first);
            }

            fieldPair.second.getParent().remove(fieldPair.second);
        }

        formFields.clear();
    }

    public Collection<String> getPropertyIds() {
        return formFields.keySet();
    }

    protected void addFormField(String property) {
        JComponent field = formFieldFactory.createComponent(presentationModel, property);
        // A null from the factory leaves the property without a field, so getField returns null
        // for it later.
        if (field == null)
            return;

        attachField(property, field);
    }

    protected abstract void attachField(String property, JComponent field);

    public void setVisibleField(String propertyName, boolean visible) {
        if (!formFields.containsKey(propertyName))
            return;

        Pair<JLabel, JComponent> form = formFields.get(propertyName);
        if (form.first != null) {
            form.first.setVisible(visible);
        }

        form.second.setVisible(visible);
    }

    public boolean isVisibleField(String propertyName) {
        if (!formFields.containsKey(propertyName))
            return false;

        return formFields.get(propertyName).second.isVisible();
    }

    public void setRequiredField(String propertyName, boolean required) {
        // getValueModel creates the model if it does not exist yet, and a RequiredValidator is
        // added only when none is present, so it is never added twice.
        FormValueModel formValueModel = getValueModel(propertyName);
        RequiredValidator requiredValidator = formValueModel.getValidator(RequiredValidator.class);

        if (required && requiredValidator == null) {
            formValueModel.addValidator(
                    new RequiredValidator(String.format("Field %s is required", getFieldName(propertyName)),
                            getField(propertyName))
            );
        } else if (!required && requiredValidator != null) {
            formValueModel.removeValidator(requiredValidator);
        }
    }

    public void setEnabledField(String propertyName, boolean enabled) {
        if (!formFields.containsKey(propertyName))
            return;

        formFields.get(propertyName).second.setEnabled(enabled);
    }

    protected String getFieldName(String propertyName) {
        return propertyName;
    }

    public List<ValidationInfo> validateForm() {
        return presentationModel.validate();
    }

    /**
     * Does nothing before a bean has been set.
     */
    public void triggerCommit() {
        if (presentationModel != null) {
            presentationModel.triggerCommit();
        }
    }
}
