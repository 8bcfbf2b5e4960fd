/*
 * Holds any object as the value of a designer property and shows it as text in a picker whose text
 * box is disabled, so from the UI it can be changed only through the edit action. The handler, if
 * one is set, gets the current value and this field, and the result comes back through setValue.
 * setValue updates the picker text and tells the listeners kept here only when the value really
 * changes. Validators and the input prompt work on the picker, not on the object.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Field of an object-valued property, built like ResourceField: it keeps the value and its
 * listeners itself, shows the value's text in a read-only picker, and its edit action hands the
 * value and this field to the ObjectPropertyHandler.
 */
public class ObjectPropertyField extends CustomField {
    /**
     * getValue and setValue read and write only this value; the CustomField's own value is
     * bypassed.
     */
    private Object value;

    private HorizontalLayout content;
    private List<Property.ValueChangeListener> listeners;
    private ObjectPropertyHandler handler;
    private PickerField pickerField;

    public ObjectPropertyField() {
        // No caption and no handler: clicks on edit do nothing until addHandler is called.
        this(null, null);
    }

    public ObjectPropertyField(String caption, @Nullable ObjectPropertyHandler handler) {
        this.content = new HorizontalLayout();
        this.listeners = new ArrayList<>();
        this.handler = handler;
        content.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);

        pickerField = new PickerField();
        // With the text box disabled, typing cannot change the value; only setValue and the edit
        // action can.
        pickerField.setEnabledTextField(false);
        pickerField.addAction(new EditAction());

        content.addComponent(pickerField);

        setCaption(caption);
    }

    /**
     * Replaces any earlier handler; only one is kept.
     */
    public void addHandler(ObjectPropertyHandler handler) {
        this.handler = handler;
    }

    @Override
    protected Component initContent() {
        return content;
    }

    @Override
    public Class getType() {
        return Object.class;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object newValue) {
        // Objects.equals turns a repeated value into a no-op, including null after null: the
        // picker is not updated and no events are sent.
        if (!Objects.equals(value, newValue)) {
            this.value = newValue;
            // Null shows as an empty string, any other value as String.valueOf; for example 42
            // shows as "42".
            pickerField.setValue(value == null ? "" : String.valueOf(value));

            for (Property.ValueChangeListener listener : listeners) {
                listener.valueChange(new Field.ValueChangeEvent(this));
            }
        }
    }

    @Override
    public void addValueChangeListener(Property.ValueChangeListener listener) {
        // The same listener instance is registered only once.
        if (!listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void addValidator(Validator validator) {
        // Validators check the picker's text, not the object itself.
        pickerField.addValidator(validator);
    }

    public void setInputPrompt(String inputPrompt) {
        pickerField.setInputPrompt(inputPrompt);
    }

    @Override
    public void validate() throws Validator.InvalidValueException {
        pickerField.validate();
    }

    private class EditAction extends AbstractPickerField.Action {
        public EditAction() {
            super("edit");
            setIcon(FontAwesome.EDIT);
            setDescription("Edit");
        }

        @Override
        protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
            if (handler != null) {
                handler.editProperty(ObjectPropertyField.this.getValue(), ObjectPropertyField.this);
            }
        }
    }
}
