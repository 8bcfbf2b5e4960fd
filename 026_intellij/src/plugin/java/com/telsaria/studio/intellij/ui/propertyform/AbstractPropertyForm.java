/*
 * Base panel for forms that edit the properties of a bean of type T. setBeanDataSource wraps the
 * bean in a FormPresentationModel and discards any previous fields. It then asks FormFieldFactory
 * for one component per property and passes each to the subclass's attachField for layout. The
 * label and component pairs in formFields back every field lookup and every visibility and enable
 * call. Values, validation and commit go through the presentation model.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory.OnDeleteField;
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
import java.util.Objects;

import javax.annotation.Nullable;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractPropertyForm<T> extends JPanel {
    protected FormFieldFactory<T> formFieldFactory;
    /**
     * Keyed by property id. Insertion order is kept, so getPropertyIds lists properties in the
     * order given to setBeanDataSource. The label half of a pair may be null.
     */
    protected Map<String, Pair<JLabel, JComponent>> formFields;
    /**
     * Null until setBeanDataSource runs; triggerCommit is the only method that checks for that.
     */
    protected FormPresentationModel<T> presentationModel;

    public AbstractPropertyForm(LayoutManager layout, FormFieldFactory<T> formFieldFactory) {
        super(layout);

        this.formFields = new LinkedHashMap<>();

        setBorder(StudioMigLayout.EMPTY_BORDER);

        this.formFieldFactory = formFieldFactory;
    }

    public T getBean() {
        return presentationModel.getBean();
    }

    public FormValueModel getValueModel(String property) {
        return presentationModel.getModel(property);
    }

    public <ValueType> ValueType getPropertyValue(String property) {
        // Unchecked cast: a wrong ValueType at the call site shows up as a ClassCastException
        // where the result is assigned.
        return (ValueType)presentationModel.getValue(property);
    }

    public void setPropertyValue(String property, Object value) {
        JComponent field = getField(property);
        if (field instanceof SFieldWithActions) {
            // Unwraps fields that carry action buttons so the checks below see the inner editor.
            field = ((SFieldWithActions) field).getField();
        }

        // Text fields get value.toString(), or no text for null, while the model receives the raw
        // object.
        if (field instanceof JTextField) {
            ((JTextField) field).setText(value != null ? value.toString() : null);
            presentationModel.setValue(property, value);
        }
        else if (field instanceof TextFieldWithBrowseButton) {
            ((TextFieldWithBrowseButton) field).getTextField().setText(value != null ? value.toString() : null);
            presentationModel.setValue(property, value);
        }
        else if (field instanceof JCheckBox) {
            ((JCheckBox) field).setSelected(Boolean.TRUE.equals(value));
        }
        else if (field instanceof JComboBox) {
            ((JComboBox) field).setSelectedItem(value);
            presentationModel.setValue(property, value);
        }
        else if (field instanceof OnDeleteField) {
            ((OnDeleteField) field).setSelected((EntityAttribute.DeletePolicy) value);
        } else {
            // Properties without a recognised component update only the model. This includes
            // unknown properties, for which getField returns null.
            presentationModel.setValue(property, value);
        }
    }

    public @Nullable <Field extends JComponent> Field getField(String property) {
        if (!formFields.containsKey(property)) {
            return null;
        }
        // A property absent from formFields yields null rather than an exception.
        return (Field) formFields.get(property).getSecond();
    }

    public @NotNull <Field extends JComponent> Field getFieldNN(String property) {
        // Throws NullPointerException when the property has no field.
        return Objects.requireNonNull(getField(property));
    }

    public void setBeanDataSource(T bean, Collection<String> properties) {
        // The model has to be replaced before the fields are built, because addFormField passes it
        // to the factory.
        presentationModel = new FormPresentationModel<>(bean);

        removeAllFields();

        for (String property : properties) {
            addFormField(property);
        }

        // Called only once every field has been attached.
        presentationModel.initialPropertyChange();
    }

    protected void removeAllFields() {
        for (Pair<JLabel, JComponent> fieldComponent : formFields.values()) {
            JLabel label = fieldComponent.getFirst();
            if (label != null) {
                // Labels are optional, and each component is removed from whatever parent
                // attachField placed it in.
                label.getParent().remove(fieldComponent.getFirst());
            }

            JComponent component = fieldComponent.getSecond();
            component.getParent().remove(component);
        }

        // Clearing the map afterwards stops stale entries from answering getField.
        formFields.clear();
    }

    public Collection<String> getPropertyIds() {
        return formFields.keySet();
    }

    protected void addFormField(String property) {
        JComponent component = formFieldFactory.createComponent(presentationModel, property);
        // The factory may decline a property by returning null; that property then never reaches
        // attachField.
        if (component == null)
            return;

        attachField(property, component);
    }

    /**
     * getField and the visibility and enable methods only see properties that are present in
     * formFields.
     */
    protected abstract void attachField(String property, JComponent component);

    public void setVisibleField(String property, boolean visible) {
        if (!formFields.containsKey(property)) {
            return;
        }

        Pair<JLabel, JComponent> fieldComponent = formFields.get(property);

        JLabel label = fieldComponent.getFirst();
        if (label != null) {
            label.setVisible(visible);
        }

        fieldComponent.getSecond().setVisible(visible);
    }

    public boolean isVisibleField(String property) {
        if (!formFields.containsKey(property)) {
            return false;
        }

        // Reports only the component's own visible flag; an unknown property counts as hidden.
        return formFields.get(property).getSecond().isVisible();
    }

    public void setRequiredField(String property, boolean required) {
        FormValueModel valueModel = getValueModel(property);
        RequiredValidator requiredValidator = valueModel.getValidator(RequiredValidator.class);
        // A RequiredValidator is added only when none exists and removed only when one does, so
        // repeated calls never stack validators. The message uses getFieldName, which returns the
        // property id unless a subclass overrides it.
        if (required && requiredValidator == null) {
            valueModel.addValidator(new RequiredValidator(String.format("Field %s is required", getFieldName(property)), getField(property)));
        } else if (!required && requiredValidator != null) {
            valueModel.removeValidator(requiredValidator);
        }
    }

    public void setEnabledField(String property, boolean enabled) {
        if (!formFields.containsKey(property)) {
            return;
        }

        formFields.get(property).getSecond().setEnabled(enabled);
    }

    protected String getFieldName(String property) {
        return property;
    }

    public List<ValidationInfo> validateForm() {
        return presentationModel.validate();
    }

    public void triggerCommit() {
        // Does nothing until setBeanDataSource has created a model.
        if (presentationModel != null) {
            presentationModel.triggerCommit();
        }
    }
}
