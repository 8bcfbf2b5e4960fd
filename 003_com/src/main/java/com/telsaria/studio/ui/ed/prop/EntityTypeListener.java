/*
 * Reacts to a change of the entity-type combo box in the new-entity settings window by showing or
 * hiding the id-type box and the fields that depend on it. The window and the five fields are
 * handed in at construction. valueChange reads the new type, calls back into the window's
 * showField or hiddenField, and then returns focus to the type box.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow.EntityType;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

class EntityTypeListener implements ValueChangeListener {
    final FilteredIdTypeComboBox idTypeBox;
    final ComboBox parentBox;
    final Field idAttributeField;
    final TextField lengthField;
    final ComboBox entityTypeBox;

    final EntitySettingsWindow window;

    EntityTypeListener(EntitySettingsWindow window, FilteredIdTypeComboBox idTypeBox, ComboBox parentBox, Field idAttributeField, TextField lengthField, ComboBox entityTypeBox) {
        this.window = window;
        this.idTypeBox = idTypeBox;
        this.parentBox = parentBox;
        this.idAttributeField = idAttributeField;
        this.lengthField = lengthField;
        this.entityTypeBox = entityTypeBox;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        EntityType entityType = (EntityType) event.getProperty().getValue();
        // Because && binds tighter than ||, PERSISTENT always qualifies, while NOT_PERSISTENT
        // qualifies only when the project's base-project group passes platform_6_7_plus. EMBEDDED
        // and null always fall to the else branch.
        if (entityType == EntityType.PERSISTENT || entityType == EntityType.NOT_PERSISTENT && BaseProjectVersions.platform_6_7_plus(window.project.getBaseProjectsGroup())) {
            window.showField(idTypeBox);
            // The filter flag is true only for PERSISTENT, so a qualifying NOT_PERSISTENT entity
            // gets the id-type box with filtering turned off.
            idTypeBox.setFilterEnabled(entityType == EntityType.PERSISTENT);
            // Keep an existing choice that is still offered, else fill the default, since hideField
            // clears the value to null.
            if (idTypeBox.getValue() == null || !idTypeBox.getItemIds().contains(idTypeBox.getValue()))
                idTypeBox.setValue(IdType.getDefault());
        } else {
            window.hiddenField(idTypeBox);
            window.hiddenField(parentBox);
            window.hiddenField(idAttributeField);
            window.hiddenField(lengthField);
        }
        entityTypeBox.focus();
    }
}
