/*
 * Reacts to id type changes in EntitySettingsWindow. STRING shows the parent box preset to the
 * STRING-id base entity, and COMPOSITE shows the composite key box. Any other type hides and
 * clears the parent, id attribute, length and key fields.
 */
package com.telsaria.studio.ui.entity;

import com.telsaria.studio.backend.entity.EntityKinds;
import com.telsaria.studio.backend.entity.IdType;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

class IdTypeChangeListener implements ValueChangeListener {
    final ComboBox parentBox;
    final Field idAttributeField;
    final TextField lengthField;
    final ComboBox compKeyTypeBox;
    final ComboBox idTypeBox;
    final EntitySettingsWindow window;

    IdTypeChangeListener(EntitySettingsWindow entityEditor, ComboBox parentBox, Field idAttributeField, TextField lengthField, ComboBox compKeyTypeBox, ComboBox idTypeBox) {
        this.window = entityEditor;
        this.parentBox = parentBox;
        this.idAttributeField = idAttributeField;
        this.lengthField = lengthField;
        this.compKeyTypeBox = compKeyTypeBox;
        this.idTypeBox = idTypeBox;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        IdType idType = (IdType) event.getProperty().getValue();
        if (idType == IdType.STRING) {
            window.showRequired(parentBox);
            // Presetting the base entity triggers ParentChangeListener when the value changes,
            // which then shows the id attribute and length fields.
            parentBox.setValue(EntityKinds.getBaseEntity(IdType.STRING, window.project));
        } else {
            // Leaving STRING hides the whole STRING chain, including fields ParentChangeListener
            // had shown, and clears their values.
            window.hideField(parentBox);
            window.hideField(idAttributeField);
            window.hideField(lengthField);
        }
        // Checked separately so that switching away from COMPOSITE always hides and clears the key
        // box.
        if (idType == IdType.COMPOSITE) {
            window.showRequired(compKeyTypeBox);
        } else {
            window.hideField(compKeyTypeBox);
        }
        idTypeBox.focus();
    }
}
