package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;

import com.telsaria.studio.backend.entity.IdType;
import com.telsaria.studio.backend.entity.IdTypeSupport;
import com.telsaria.studio.common.model.Entity;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.Objects;

/**
 * The id attribute and length fields are needed only when the parent is the STRING base entity,
 * because saveEntity then creates the id attribute itself.
 */
class ParentListener implements Property.ValueChangeListener {

    final Field idAttributeField;
    final TextField lengthField;
    final EntitySettingsWindow owner;

    ParentListener(EntitySettingsWindow owner, Field idAttributeField, TextField lengthField) {
        this.owner = owner;
        this.idAttributeField = idAttributeField;
        this.lengthField = lengthField;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Entity parent = (Entity) event.getProperty().getValue();

        // A null parent, as set by hideField, does not match, so both fields are hidden.
        if (Objects.equals(IdTypeSupport.getBaseEntity(IdType.STRING, owner.project), parent)) {
            owner.showRequiredField(idAttributeField);
            owner.showRequiredField(lengthField);
            // Every time the fields are shown, the length is preset to "10".
            lengthField.setValue("10");
        } else {
            owner.hideField(idAttributeField);
            owner.hideField(lengthField);
        }
    }
}
