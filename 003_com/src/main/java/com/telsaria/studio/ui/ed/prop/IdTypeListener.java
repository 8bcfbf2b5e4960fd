/*
 * Reacts to a change of the id-type box by showing or hiding the parent, id-attribute, length and
 * composite-key fields of the entity settings window. It then returns focus to the id-type box.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

class IdTypeListener implements ValueChangeListener {

    final ComboBox parentBox;
    final Field idAttributeField;
    final TextField lengthField;
    final ComboBox compKeyTypeBox;
    final FilteredIdTypeComboBox idTypeBox;
    final EntitySettingsWindow window;

    IdTypeListener(EntitySettingsWindow window, ComboBox parentBox, Field idAttributeField, TextField lengthField, ComboBox compKeyTypeBox, FilteredIdTypeComboBox idTypeBox) {
        this.window = window;
        this.parentBox = parentBox;
        this.idAttributeField = idAttributeField;
        this.lengthField = lengthField;
        this.compKeyTypeBox = compKeyTypeBox;
        this.idTypeBox = idTypeBox;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        IdType idType = (IdType) event.getProperty().getValue();
        // A STRING id shows the parent box and preselects the default string-id parent. Setting
        // that value fires the IdTypeChangeListener that the window registers on the parent box.
        if (idType == IdType.STRING) {
            window.showField(parentBox);
            parentBox.setValue(IdTypeHelper.getDefaultParent(IdType.STRING, window.project));
        } else {
            window.hiddenField(parentBox);
            window.hiddenField(idAttributeField);
            window.hiddenField(lengthField);
        }
        // The composite-key box is decided apart from the STRING branch. It is shown only for
        // EMBEDDED and hidden for every other type, null included.
        if (idType == IdType.EMBEDDED)
            window.showField(compKeyTypeBox);
        else
            window.hiddenField(compKeyTypeBox);

        idTypeBox.focus();
    }
}
