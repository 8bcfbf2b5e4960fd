package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;

import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

/**
 * Shows the parent box for STRING ids and the composite key box for EMBEDDED ids, and hides them
 * otherwise.
 */
public class IdTypeListener implements Property.ValueChangeListener {

    final ComboBox parentBox;
    final Field idAttributeField;
    final TextField lengthField;
    final ComboBox compKeyTypeBox;
    final ComboBox idTypeBox;
    final EntitySettingsWindow owner;

    public IdTypeListener(EntitySettingsWindow owner, ComboBox parentBox, Field idAttributeField, TextField lengthField, ComboBox compKeyTypeBox, ComboBox idTypeBox) {
        this.owner = owner;
        this.parentBox = parentBox;
        this.idAttributeField = idAttributeField;
        this.lengthField = lengthField;
        this.compKeyTypeBox = compKeyTypeBox;
        this.idTypeBox = idTypeBox;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        IdType type = (IdType) event.getProperty().getValue();

        if (type == IdType.STRING) {
            owner.showField(parentBox);
            // Preselecting the STRING base entity fires ParentListener, which shows the id
            // attribute and length fields.
            parentBox.setValue(IdTypeHelper.getDefaultParent(IdType.STRING, owner.project));
        } else {
            // A null id type, as set by hiddenField, also takes this branch, so all dependent fields
            // disappear.
            owner.hiddenField(parentBox);
            owner.hiddenField(idAttributeField);
            owner.hiddenField(lengthField);
        }

        if (type == IdType.EMBEDDED) {
            owner.showField(compKeyTypeBox);
        } else {
            owner.hiddenField(compKeyTypeBox);
        }

        // Keeps keyboard focus on the id type box after fields appear or disappear.
        idTypeBox.focus();
    }
}
