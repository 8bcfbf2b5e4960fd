/*
 * Custom form field that shows a resource value in a read-only picker with one action to choose
 * and one to clear it. It keeps the value and its own listener list itself rather than using the
 * picker's value, and sends validators and validation to the picker.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.Resource;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class ResourceField extends CustomField {
    private Object value;
    private HorizontalLayout content = new HorizontalLayout();
    private PickerField pickerField;
    /**
     * Listeners added through addValueChangeListener; setValue notifies each of them.
     */
    private List<Property.ValueChangeListener> listeners = new ArrayList<>();
    /**
     * May be null, as the constructor accepts a null handler.
     */
    ObjectPropertyHandler handler;

    public ResourceField(String caption, @Nullable ObjectPropertyHandler handler) {
        this.handler = handler;
        content.setWidth(100, Sizeable.Unit.PERCENTAGE);

        pickerField = new PickerField();
        // The text cannot be typed into, so the value only changes through the actions or
        // setValue.
        pickerField.setEnabledTextField(false);
        pickerField.addAction(new ResourceFieldAction(this));
        pickerField.addAction(new ResourceClearAction(this));
        content.addComponent(pickerField);

        setCaption(caption);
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
        if (!Objects.equals(value, newValue)) {
            this.value = newValue;

            if (this.value instanceof Resource) {
                Resource r = (Resource) value;
                String xmlName = r.getXmlName();
                String strVal = xmlName + ": " + r.getPathOrUrl();
                pickerField.setValue(strVal);
            } else if (this.value == null) {
                pickerField.setValue("");
            }

            for (Property.ValueChangeListener listener : listeners) {
                listener.valueChange(new Field.ValueChangeEvent(this));
            }
        }
    }

    @Override
    public void addValueChangeListener(Property.ValueChangeListener listener) {
        // Adding the same listener twice keeps one entry, so it is called once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void addValidator(Validator validator) {
        pickerField.addValidator(validator);
    }

    @Override
    public void validate() {
        pickerField.validate();
    }
}
