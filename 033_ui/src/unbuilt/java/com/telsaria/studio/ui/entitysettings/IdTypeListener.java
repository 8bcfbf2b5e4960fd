/*
 * Reacts to the id type choice by showing the parent box for STRING ids and the composite key box
 * for COMPOSITE_KEY, and by hiding the fields that no longer apply.
 */
package com.telsaria.studio.ui.entitysettings;

import com.telsaria.studio.backend.entity.EntityTypes;
import com.telsaria.studio.backend.entity.IdType;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

class IdTypeListener implements Property.ValueChangeListener {
    final EntitySettingsWindow owner;
    final ComboBox parentBox;
    final Field idAttributeField;
    final TextField lengthField;
    final ComboBox compKeyBox;
    final IdTypeComboBox idTypeField;

    IdTypeListener(EntitySettingsWindow owner, ComboBox parentBox, Field idAttributeField, TextField lengthField, ComboBox compKeyBox, IdTypeComboBox idTypeField) {
        this.owner = owner;
        this.parentBox = parentBox;
        this.idAttributeField = idAttributeField;
        this.lengthField = lengthField;
        this.compKeyBox = compKeyBox;
        this.idTypeField = idTypeField;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        IdType idType = (IdType) event.getProperty().getValue();

        // Preselecting the string base entity as parent is what lets ParentListener reveal the id
        // attribute and length fields.
        if (idType == IdType.STRING) {
            owner.showRequiredField(parentBox);
            parentBox.setValue(EntityTypes.getBaseEntity(IdType.STRING, owner.project));
        } else {
            // Any other id type, including null, hides the parent box and the fields that depend
            // on it.
            owner.hideField(parentBox);
            owner.hideField(idAttributeField);
            owner.hideField(lengthField);
        }

        // The composite key box depends only on this choice, so it is shown or hidden in every
        // case.
        if (idType == IdType.COMPOSITE_KEY) {
            owner.showRequiredField(compKeyBox);
        } else {
            owner.hideField(compKeyBox);
        }
        // Focus returns to the id type box after the change.
        idTypeField.focus();
    }
}
