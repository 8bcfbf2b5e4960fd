/*
 * Shows the "orderBy" field only when the chosen collection type is List, and otherwise hides it
 * and clears its value. Transient fields are left alone.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

class CollectionTypeListener implements PropertyChangeHandler {

    private Form form;
    final AttributePropertiesPanel editor;
    public CollectionTypeListener(AttributePropertiesPanel editor, Form form) {
        this.editor = editor;
        this.form = form;
    }

    @Override
    public void onValueChange(Property property) {
        // Transient attributes are skipped, so their orderBy field keeps whatever state it already
        // has.
        if (editor.isTransientField()) {
            return;
        }
        Datatypes.CollectionDatatype collectionType = (Datatypes.CollectionDatatype) property.getValue();
        Field field = form.getField("orderBy");

        // A null collection type does not equal List, so it takes the hide-and-clear branch.
        if (Datatypes.CollectionDatatype.List.equals(collectionType)) {
            editor.props.setVisibleField(field, true);
        } else {
            editor.props.setVisibleField(field, false);
            FormHelper.setPropertyValue(field, null);
        }
    }
}
