/*
 * Reacts to the mapped-superclass flag changing on the entity form. Outside panel activation it
 * refreshes the inheritance and mapped-superclass fields and their defaults. It clears the
 * meta-class flag when the box is turned off and passes the new value to every attribute
 * properties panel.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.intellij.ui.entity.EntityPropertiesPanel.EntityFormFieldFactory;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class MappedSuperclassChangeListener implements PropertyChangeListener {

    final EntityFormFieldFactory factory;

    MappedSuperclassChangeListener(EntityFormFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Events fired while panel.activating is set are ignored, and every field keeps its loaded
        // value.
        if (factory.panel.activating) {
            return;
        }
        factory.panel.initInheritanceFields();
        factory.panel.initMappedSuperclassField();
        factory.panel.setMappedSuperclassFieldsDefaultValues();
        boolean newValue = (Boolean) evt.getNewValue();
        if (!newValue && factory.panel.entity.isMetaClass()) {
            factory.panel.entity.setMetaClass(false);
        }
        for (AttributePropertiesPanel panel : factory.panel.attributePanels.values()) {
            panel.mappedSuperClassChange(newValue);
        }
    }

}
