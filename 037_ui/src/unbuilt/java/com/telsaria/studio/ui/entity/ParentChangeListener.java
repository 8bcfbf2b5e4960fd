/*
 * Shows the id attribute and length fields only when the chosen parent is the base entity for
 * STRING ids, matching the case where applyChanges adds a new id attribute. Any other parent, or
 * none after the parent box is cleared, hides and clears them.
 */
package com.telsaria.studio.ui.entity;

import com.telsaria.studio.backend.entity.EntityKinds;
import com.telsaria.studio.backend.entity.IdType;
import com.telsaria.studio.common.model.Config;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.Objects;

class ParentChangeListener implements ValueChangeListener {
    final Field idAttributeField;
    final TextField lengthField;
    final EntitySettingsWindow window;

    ParentChangeListener(EntitySettingsWindow entityEditor, Field idAttributeField, TextField lengthField) {
        this.window = entityEditor;
        this.idAttributeField = idAttributeField;
        this.lengthField = lengthField;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        Config parent = (Config) event.getProperty().getValue();
        if (Objects.equals(EntityKinds.getBaseEntity(IdType.STRING, window.project), parent)) {
            window.showRequired(idAttributeField);
            window.showRequired(lengthField);
            // Length is reset to 10 each time the base parent is chosen, overwriting any value
            // typed earlier.
            lengthField.setValue("10");
        } else {
            window.hideField(idAttributeField);
            window.hideField(lengthField);
        }
    }
}
