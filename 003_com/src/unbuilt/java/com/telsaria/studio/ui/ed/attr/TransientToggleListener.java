/*
 * Applies the transient checkbox to the attribute being edited. Turning it on refreshes field
 * states, clears the column settings, refreshes mapping-type options and marks the attribute as a
 * meta property. Turning it off undoes this only if the stored flag was transient: it reapplies
 * new-attribute defaults and sets createField to true. The new flag is then saved on the default
 * attribute, and LinkedHashSet is offered as a collection type only while the attribute is
 * transient.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;

class TransientToggleListener implements PropertyChangeHandler {

    final AttributePropertiesPanel editor;

    TransientToggleListener(AttributePropertiesPanel editor) {
        this.editor = editor;
    }

    @Override
    public void onValueChange(Property property) {
        // The value is unboxed by the if below, so the property must hold a non-null Boolean.
        Boolean isTransient = (Boolean) property.getValue();
        EntityAttribute attr = editor.attributeItem.getBean();
        if (isTransient) {
            editor.refreshFieldStates();
            FormHelper.setPropertyValue(editor.form.getField("column"), "");
            FormHelper.setPropertyValue(editor.form.getField("columnDefinition"), "");
            editor.updateMappingTypeOptions();
            attr.setMetaProperty(true);
        } else if (editor.defaultAttribute.isTransient()) {
            editor.updateMappingTypeOptions();
            editor.applyNewAttributeDefaults();
            attr.setMetaProperty(false);

            FormHelper.setPropertyValue(editor.form.getField("createField"), Boolean.TRUE);
        }
        editor.defaultAttribute.setTransient(isTransient);

        AbstractSelect collectionTypeField = (AbstractSelect) editor.form.getField("collectionType");
        if (editor.isTransient()) {
            collectionTypeField.addItem(Datatypes.CollectionDatatype.LinkedHashSet);
        } else {
            collectionTypeField.removeItem(Datatypes.CollectionDatatype.LinkedHashSet);
        }
    }
}
