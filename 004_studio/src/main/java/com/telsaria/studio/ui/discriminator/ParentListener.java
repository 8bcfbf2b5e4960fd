package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;

import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.common.model.Entity;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.Objects;

/**
 * The id attribute and length fields are needed only when the parent is the STRING base entity,
 * because commit then creates the id attribute itself.
 */
public class ParentListener implements Property.ValueChangeListener {

    final Field idAttributeField;
    final TextField lengthField;
    final EntitySettingsWindow owner;

    public ParentListener(EntitySettingsWindow owner, Field idAttributeField, TextField lengthField) {
        this.owner = owner;
        this.idAttributeField = idAttributeField;
        this.lengthField = lengthField;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Entity parent = (Entity) event.getProperty().getValue();

        // A null parent, as set by hiddenField, does not match, so both fields are hidden.
        if (Objects.equals(IdTypeHelper.getDefaultParent(IdType.STRING, owner.project), parent)) {
            owner.showField(idAttributeField);
            owner.showField(lengthField);
            // Every time the fields are shown, the length is preset to "10".
            lengthField.setValue("10");
        } else {
            owner.hiddenField(idAttributeField);
            owner.hiddenField(lengthField);
        }
    }
}
