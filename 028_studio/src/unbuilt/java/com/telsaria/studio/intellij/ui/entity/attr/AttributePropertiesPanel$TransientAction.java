/*
 * Switches the form between transient and persistent layouts when the transient checkbox changes.
 * The new flag is recorded in attributePrev, so the next change can tell a real switch from a
 * repeat.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Datatypes$CollectionDatatype;
import com.telsaria.studio.intellij.ui.propertyform.FormComboBox;

class AttributePropertiesPanel$TransientAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$TransientAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(String targetPropertyId) {
        Boolean transientFieldValue = (Boolean) panel.props.getPropertyValue(targetPropertyId);
        // The checkbox value is unboxed, so it must be non-null.
        if (transientFieldValue) {
            panel.initTransientForm();
            panel.initMappingTypes();

            // A transient attribute has no column, so both column texts are emptied and it becomes
            // a meta property.
            panel.props.setPropertyValue("column", "");
            panel.props.setPropertyValue("columnDefinition", "");
            panel.props.setPropertyValue("metaProperty", true);
        } else {
            // Persistent defaults are restored only on an actual switch back from transient, so an
            // attribute that was already persistent keeps its entries.
            if (panel.attributePrev.isTransient()) {
                panel.initMappingTypes();
                panel.initDefaultAttrs();
                panel.props.setPropertyValue("metaProperty", false);
            }
        }

        panel.attributePrev.setTransient(transientFieldValue);

        FormComboBox collectionTypeField = (FormComboBox) panel.props.getField("collectionType");
        // LinkedHashSet is offered as a collection type only for transient fields; this check runs
        // after attributePrev has been updated.
        if (panel.isTransientField()) {
            collectionTypeField.addElement(Datatypes$CollectionDatatype.LinkedHashSet);
        } else {
            collectionTypeField.removeElement(Datatypes$CollectionDatatype.LinkedHashSet);
        }
    }
}
