/*
 * Shows the id attribute and length fields only when the chosen parent is the string base entity,
 * and hides them for any other parent.
 */
package com.telsaria.studio.ui.entitysettings;

import com.telsaria.studio.backend.entity.EntityTypes;
import com.telsaria.studio.backend.entity.IdType;
import com.telsaria.studio.common.model.Entity;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.Objects;

class ParentListener implements Property.ValueChangeListener {
    final EntitySettingsWindow owner;
    final Field idAttributeField;
    final TextField lengthField;

    ParentListener(EntitySettingsWindow owner, Field idAttributeField, TextField lengthField) {
        this.owner = owner;
        this.idAttributeField = idAttributeField;
        this.lengthField = lengthField;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Entity newParent = (Entity) event.getProperty().getValue();
        // Objects.equals also handles a null parent, as hideField leaves behind; that case hides
        // the fields.
        if (Objects.equals(EntityTypes.getBaseEntity(IdType.STRING, owner.project), newParent)) {
            owner.showRequiredField(idAttributeField);
            owner.showRequiredField(lengthField);
            // Length is reset to 10 each time the fields are revealed, since hideField cleared it.
            lengthField.setValue("10");
        } else {
            owner.hideField(idAttributeField);
            owner.hideField(lengthField);
        }
    }
}
