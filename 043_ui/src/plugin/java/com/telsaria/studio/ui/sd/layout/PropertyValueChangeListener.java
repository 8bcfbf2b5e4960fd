package com.telsaria.studio.ui.sd.layout;

import java.util.Objects;

/**
 * Commit listener of a property editor that is told the value the editor was opened with beside
 * the committed one.
 */
abstract class PropertyValueChangeListener implements ObjectPropertyHandler.CommitListener {

    private final Object oldValue;

    PropertyValueChangeListener(Object oldValue) {
        this.oldValue = oldValue;
    }

    @Override
    public void commitValue(Object value) {
        propertyValueChanged(oldValue, value);
    }

    public abstract void propertyValueChanged(Object oldValue, Object newValue);

    protected boolean isValuesEqual(Object oldValue, Object newValue) {
        return Objects.equals(oldValue, newValue);
    }
}
