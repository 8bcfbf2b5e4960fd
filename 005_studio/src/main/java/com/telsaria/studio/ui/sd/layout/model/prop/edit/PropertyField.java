package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

import org.vaadin.hene.popupbutton.PopupButton;

/**
 * Composite field for a property name: a text input followed by a popup button whose content (a
 * list of the available names) the editors fill in. Value, read-only, immediate state, listeners
 * and data source all go to the inner input, and an empty text is reported as null.
 */
public class PropertyField extends CustomField<String> {

    protected TextField textField;
    protected PopupButton popupButton;

    protected HorizontalLayout content = new HorizontalLayout();

    public PropertyField() {
        content.setWidth("100%");
        content.setStyleName("lookup-field");

        textField = new TextField();
        textField.setWidth("100%");
        textField.setNullRepresentation("");

        popupButton = new PopupButton();
        popupButton.setImmediate(true);
        // Tab index -1 keeps the button out of the keyboard tab order.
        popupButton.setTabIndex(-1);
    }

    /**
     * The input that holds the value. Subclasses with another input return it here.
     */
    protected AbstractField<String> getInputField() {
        return textField;
    }

    @Override
    protected Component initContent() {
        // Built on first use, so a subclass's input is already created when it is placed.
        if (content.getComponentCount() == 0) {
            AbstractField<String> input = getInputField();
            // Edits in the inner field mark this wrapper dirty so it is repainted along with it.
            input.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
                    markAsDirty();
                }
            });
            content.addComponent(input);
            content.setExpandRatio(input, 1);
            content.addComponent(popupButton);
        }
        return content;
    }

    public PopupButton getPopupButton() {
        return popupButton;
    }

    @Override
    public void focus() {
        getInputField().focus();
    }

    @Override
    public String getValue() {
        // An empty text becomes null, and setValue turns null back into "".
        return Strings.emptyToNull(getInputField().getValue());
    }

    @Override
    protected String getInternalValue() {
        return getValue();
    }

    @Override
    public void setValue(String s) throws ReadOnlyException {
        getInputField().setValue(Strings.nullToEmpty(s));
    }

    @Override
    public void addValueChangeListener(Property.ValueChangeListener valueChangeListener) {
        // Listeners are attached to the inner field, so its events reach them.
        getInputField().addValueChangeListener(valueChangeListener);
    }

    @Override
    public void setPropertyDataSource(Property property) {
        getInputField().setPropertyDataSource(property);
    }

    @Override
    public Property getPropertyDataSource() {
        return getInputField().getPropertyDataSource();
    }

    @Override
    public void setImmediate(boolean b) {
        getInputField().setImmediate(b);
    }

    @Override
    public boolean isImmediate() {
        return getInputField().isImmediate();
    }

    @Override
    public void setReadOnly(boolean b) {
        getInputField().setReadOnly(b);
    }

    @Override
    public boolean isReadOnly() {
        return getInputField().isReadOnly();
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }
}
