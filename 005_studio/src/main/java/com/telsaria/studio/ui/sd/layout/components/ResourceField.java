/*
 * A field that stores an arbitrary value and shows it in a non-editable picker, as "xmlName:
 * pathOrUrl" when the value is a Resource. Edit and clear actions sit beside it. It keeps the
 * value and its own listener list itself rather than using the base field's value handling. As a
 * result, setValue notifies only listeners added through addValueChangeListener, and only when the
 * value really changes. The edit action hands the current value and this field to the optional
 * handler, which can later call setValue. The clear action sets the value to null. Validators and
 * validation are passed to the inner picker field.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.Resource;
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

public class ResourceField extends CustomField {
    private Object value;

    private HorizontalLayout content;
    private List<Property.ValueChangeListener> listeners;
    private ObjectPropertyHandler handler;
    private PickerField pickerField;

    /**
     * When handler is null, the edit action does nothing.
     */
    public ResourceField(String caption, @Nullable ObjectPropertyHandler handler) {
        this.content = new HorizontalLayout();
        this.listeners = new ArrayList<>();
        this.handler = handler;
        content.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);

        pickerField = new PickerField();
        // The text part is switched off, so the value changes only through the actions or
        // setValue.
        pickerField.setEnabledTextField(false);

        pickerField.addAction(new ResourceFieldAction());
        pickerField.addAction(new ResourceClearAction());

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
        // Objects.equals handles null, so setting the same value again, null included, updates
        // nothing and fires no event.
        if (!Objects.equals(value, newValue)) {
            this.value = newValue;

            if (value instanceof Resource) {
                Resource resource = (Resource) value;
                String xmlName = resource.getXmlName();
                // For example, a resource with xml name "icon" and path "images/a.png" is shown as
                // "icon: images/a.png".
                String stringValue = xmlName + ": " + resource.getPathOrUrl();
                pickerField.setValue(stringValue);
            } else if (value == null) {
                pickerField.setValue("");
            }

            // Listeners run synchronously, in the order they were added, each with an event whose
            // source is this field.
            for (Property.ValueChangeListener listener : listeners) {
                listener.valueChange(new Field.ValueChangeEvent(
                        this
                ));
            }
        }
    }

    @Override
    public void addValueChangeListener(Property.ValueChangeListener listener) {
        // Adding a listener that is already registered is ignored, so each listener is called at
        // most once per change.
        if (!listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void addValidator(Validator validator) {
        // Validators are attached to the inner picker field instead of this field.
        pickerField.addValidator(validator);
    }

    @Override
    public void validate() throws Validator.InvalidValueException {
        pickerField.validate();
    }

    private class ResourceFieldAction extends AbstractPickerField.Action {
        public ResourceFieldAction() {
            super("edit");
            setIcon(FontAwesome.EDIT);
            setDescription("Edit resource");
        }

        @Override
        protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
            // The handler receives this field so it can write the edited value back through
            // setValue.
            if (ResourceField.this.handler != null) {
                ResourceField.this.handler.editProperty(ResourceField.this.getValue(), ResourceField.this);
            }
        }
    }

    private class ResourceClearAction extends AbstractPickerField.Action {
        public ResourceClearAction() {
            super("clear");
            setIcon(FontAwesome.REMOVE);
            setDescription("Remove resource");
        }

        @Override
        protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
            // Goes through setValue, so the picker text becomes empty and listeners hear of it,
            // unless the value was already null.
            ResourceField.this.setValue(null);
        }
    }
}
