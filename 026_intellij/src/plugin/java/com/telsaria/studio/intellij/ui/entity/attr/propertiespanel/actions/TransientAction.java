/*
 * Applies a change of the transient flag to the form. The new flag is stored in attributePrev at
 * the end, so the next call can tell a real switch from a repeated value.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;
import com.telsaria.studio.intellij.ui.propertyform.FormComboBox;

public class TransientAction implements PropertyAction {
    private final AttributePropertiesPanel panel;
    private final AttributeForm props;
    private final EntityAttributeModel attributePrev;

    public TransientAction(AttributePropertiesPanel panel,
                           AttributeForm props,
                           EntityAttributeModel attributePrev) {
        this.panel = panel;
        this.props = props;
        this.attributePrev = attributePrev;
    }

    @Override
    public void fire(String propertyId) {
        // Unboxed to boolean, so the fired property must hold a non-null Boolean.
        boolean transientField = props.getPropertyValue(propertyId);
        if (transientField) {
            // Turning transient on switches the panel to its transient layout, clears column and
            // columnDefinition, and marks the attribute as a meta property.
            panel.initTransientForm();
            panel.initMappingTypes();
            props.setPropertyValue("column", "");
            props.setPropertyValue("columnDefinition", "");
            props.setPropertyValue("metaProperty", true);
        } else if (attributePrev.isTransient()) {
            panel.initMappingTypes();
            panel.initDefaultAttrs();
            props.setPropertyValue("metaProperty", false);
        }

        attributePrev.setTransient(transientField);
        // LinkedHashSet is offered as a collection type only while the panel reports a transient
        // field; otherwise it is removed.
        FormComboBox collectionTypeField = (FormComboBox) props.getFieldNN("collectionType");
        if (panel.isTransientField()) {
            collectionTypeField.addElement(Datatypes.CollectionDatatype.LinkedHashSet);
        } else {
            collectionTypeField.removeElement(Datatypes.CollectionDatatype.LinkedHashSet);
        }
    }
}
