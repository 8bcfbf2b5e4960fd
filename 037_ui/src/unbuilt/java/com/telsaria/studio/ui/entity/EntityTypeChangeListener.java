/*
 * Keeps the id type box in step with the entity type chosen in EntitySettingsWindow; only
 * PERSISTENT entities keep it shown.
 */
package com.telsaria.studio.ui.entity;

import com.telsaria.studio.backend.entity.IdType;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

class EntityTypeChangeListener implements ValueChangeListener {
    final ComboBox idTypeBox;
    final ComboBox parentBox;
    final Field idAttributeField;
    final TextField lengthField;
    final ComboBox entityTypeBox;
    final EntitySettingsWindow window;

    EntityTypeChangeListener(EntitySettingsWindow button, ComboBox idTypeBox, ComboBox parentBox, Field idAttributeField, TextField lengthField, ComboBox entityTypeBox) {
        this.window = button;
        this.idTypeBox = idTypeBox;
        this.parentBox = parentBox;
        this.idAttributeField = idAttributeField;
        this.lengthField = lengthField;
        this.entityTypeBox = entityTypeBox;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        EntityType entityType = (EntityType) event.getProperty().getValue();
        if (entityType == EntityType.PERSISTENT) {
            window.showRequired(idTypeBox);
            // Setting the default id type fires IdTypeChangeListener when it changes the value,
            // which then updates the parent and key fields.
            idTypeBox.setValue(IdType.getDefault());
        } else {
            // Hiding also clears values, so stale id settings cannot reach applyChanges. The
            // composite key box is not held here and is left as it is.
            window.hideField(idTypeBox);
            window.hideField(parentBox);
            window.hideField(idAttributeField);
            window.hideField(lengthField);
        }
        // Focus returns to the entity type box after the fields below it appear or disappear.
        entityTypeBox.focus();
    }
}
