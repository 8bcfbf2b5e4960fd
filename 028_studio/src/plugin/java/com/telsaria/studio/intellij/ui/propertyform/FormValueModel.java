/*
 * Wraps another value model under a property name. It forwards reads and writes, fires change
 * events named by that property on writes, and keeps validators that validate runs against the
 * current value. FormPresentationModel creates one per property and gathers the validate results
 * from all of them.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import com.telsaria.studio.intellij.ui.validation.ValueModelValidator;
import com.intellij.openapi.ui.ValidationInfo;
import com.jgoodies.binding.value.AbstractValueModel;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class FormValueModel extends AbstractValueModel {

    private AbstractValueModel model;

    protected String propertyName;

    private List<ValueModelValidator> validators = new ArrayList<>();

    public FormValueModel(AbstractValueModel model, String propertyName) {
        this.model = model;
        this.propertyName = propertyName;
    }

    @Override
    public Object getValue() {
        return model.getValue();
    }

    @Override
    public void setValue(Object newValue) {
        // The old value is read before delegating so that the event can report it; when old and
        // new are the same reference, no event fires.
        Object oldValue = model.getValue();

        model.setValue(newValue);

        if (oldValue != newValue) {
            firePropertyChange(propertyName, oldValue, newValue, false);
        }
    }

    public void addValidator(ValueModelValidator validator) {
        validators.add(validator);
    }

    /**
     * Returns the first validator whose class is the requested type or a subtype of it, or null;
     * setRequiredField uses this to find an existing RequiredValidator.
     */
    @Nullable
    public <T> T getValidator(Class<T> validatorType) {
        return validators.stream()
                .filter(validator -> validatorType.isAssignableFrom(validator.getClass()))
                .map(validatorType::cast)
                .findFirst()
                .orElse(null);
    }

    public void removeValidator(ValueModelValidator valueModelValidator) {
        validators.remove(valueModelValidator);
    }

    /**
     * A validator that returns null counts as passing, so the list holds only failures, in the
     * order the validators were added.
     */
    public List<ValidationInfo> validate() {
        return validators.stream()
                .map(validator -> validator.validate(getValue()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public void addModelValueChangeListener(PropertyChangeListener listener) {
        addPropertyChangeListener(propertyName, listener);
    }

    public void initialPropertyChange() {
        // Fires with null as the old value so that listeners receive the starting value as a
        // change.
        firePropertyChange(propertyName, null, getValue());
    }
}
