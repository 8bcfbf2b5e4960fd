/*
 * Reacts to the entity type choice by showing the id type box with the right set of offered types,
 * or by hiding it together with the parent, id attribute and length fields.
 */
package com.telsaria.studio.ui.entitysettings;

import com.telsaria.studio.backend.entity.IdType;
import com.telsaria.studio.backend.platform.PlatformFeatures;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

class EntityTypeListener implements Property.ValueChangeListener {
    final EntitySettingsWindow owner;
    final IdTypeComboBox idTypeField;
    final ComboBox parentBox;
    final Field idAttributeField;
    final TextField lengthField;
    final ComboBox entityTypeBox;

    EntityTypeListener(EntitySettingsWindow owner, IdTypeComboBox idTypeField, ComboBox parentBox, Field idAttributeField, TextField lengthField, ComboBox entityTypeBox) {
        this.owner = owner;
        this.idTypeField = idTypeField;
        this.parentBox = parentBox;
        this.idAttributeField = idAttributeField;
        this.lengthField = lengthField;
        this.entityTypeBox = entityTypeBox;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        EntityType entityType = (EntityType) event.getProperty().getValue();

        // Id types apply to persistent entities, and to non-persistent ones only when the base
        // projects group supports non-persistent ids; any other type takes the hiding branch.
        if (entityType == EntityType.PERSISTENT ||
                (entityType == EntityType.NOT_PERSISTENT && PlatformFeatures.supportsNonPersistentIds(owner.project.getBaseProjectsGroup()))) {
            owner.showRequiredField(idTypeField);
            // Persistent entities are offered every id type in the box, non-persistent ones only
            // the restricted list in IdTypeComboBox.
            idTypeField.setShowAll(entityType == EntityType.PERSISTENT);
            // Hiding cleared the value, and a value outside the offered list is not kept, so the
            // default is restored. Setting it fires IdTypeListener, which rebuilds the dependent fields.
            if (idTypeField.getValue() == null || !idTypeField.getItemIds().contains(idTypeField.getValue())) {
                idTypeField.setValue(IdType.getDefault());
            }
        } else {
            // hideField also nulls each value, so applyChanges reads no leftover id, parent or
            // length choice.
            owner.hideField(idTypeField);
            owner.hideField(parentBox);
            owner.hideField(idAttributeField);
            owner.hideField(lengthField);
        }
        // Focus returns to the entity type box after the dependent fields change.
        entityTypeBox.focus();
    }
}
