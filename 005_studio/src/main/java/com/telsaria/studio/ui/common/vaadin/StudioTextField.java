package com.telsaria.studio.ui.common.vaadin;

import com.telsaria.studio.ui.client.textfield.StudioTextFieldState;
import com.vaadin.ui.TextField;

/**
 * Text field with the Studio's shared state: a read-only field can still take the focus
 * (readOnlyFocusable), e.g. so that its text can be selected and copied.
 */
public class StudioTextField extends TextField {

    public StudioTextField() {
        super();
    }

    public StudioTextField(String caption) {
        super(caption);
    }

    @Override
    protected StudioTextFieldState getState() {
        return (StudioTextFieldState) super.getState();
    }

    @Override
    protected StudioTextFieldState getState(boolean markAsDirty) {
        return (StudioTextFieldState) super.getState(markAsDirty);
    }

    public void setReadOnlyFocusable(boolean readOnlyFocusable) {
        getState().readOnlyFocusable = readOnlyFocusable;
    }

    /**
     * Sets the value even when the field is read-only, e.g. a read-only field filled by a picker.
     */
    public void setValueIgnoreReadOnly(String value) {
        setValue(value, false, true);
    }

    public boolean isReadOnlyFocusable() {
        return getState(false).readOnlyFocusable;
    }
}
