/*
 * Reacts to a change of the chosen parent entity by showing or hiding two fields of the settings
 * window. They are shown only when the new parent equals the project's default parent for the
 * STRING id type.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.common.model.Entity;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.Objects;

class IdTypeChangeListener implements ValueChangeListener {
    final Field field;

    final TextField textField;

    final EntitySettingsWindow window;

    IdTypeChangeListener(EntitySettingsWindow window, Field field, TextField textField) {
        this.window = window;
        this.field = field;
        this.textField = textField;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        Entity newValue = (Entity) event.getProperty().getValue();
        if (Objects.equals(IdTypeHelper.getDefaultParent(IdType.STRING, window.project), newValue)) {
            window.showField(field);
            window.showField(textField);
            // Each switch to that parent resets the text field to "10", overwriting earlier input.
            textField.setValue("10");
        } else {
            window.hiddenField(field);
            window.hiddenField(textField);
        }
    }
}
