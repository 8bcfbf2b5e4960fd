/*
 * Reacts to a change of the entity type selection by showing or hiding the id-related fields of
 * the owning settings window. Choosing PERSISTENT reveals the id type box and resets it to the
 * default id type; any other type hides the id type, parent, id attribute and length fields
 * together.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

class EntityTypeListener implements Property.ValueChangeListener {

    final ComboBox idTypeBox;
    final ComboBox parentBox;
    final Field idAttributeField;
    final TextField lengthField;
    final ComboBox entityTypeBox;
    final EntitySettingsWindow owner;

    EntityTypeListener(EntitySettingsWindow owner, ComboBox idTypeBox, ComboBox parentBox, Field idAttributeField, TextField lengthField, ComboBox entityTypeBox) {
        this.owner = owner;
        this.idTypeBox = idTypeBox;
        this.parentBox = parentBox;
        this.idAttributeField = idAttributeField;
        this.lengthField = lengthField;
        this.entityTypeBox = entityTypeBox;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        EntityType type = (EntityType) event.getProperty().getValue();

        if (type == EntityType.PERSISTENT) {
            owner.showField(idTypeBox);
            // Vaadin fires a value change only when the value differs, so returning to PERSISTENT
            // after another type notifies the id type box's listeners with the default id.
            idTypeBox.setValue(IdType.getDefault());
        } else {
            owner.hiddenField(idTypeBox);
            owner.hiddenField(parentBox);
            owner.hiddenField(idAttributeField);
            owner.hiddenField(lengthField);
        }
        entityTypeBox.focus();
    }
}
