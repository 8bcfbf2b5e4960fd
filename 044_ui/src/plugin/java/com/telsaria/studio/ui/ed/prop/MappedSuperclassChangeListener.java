/*
 * Reacts to the mapped-superclass flag by rebuilding the inheritance and mapped-superclass fields,
 * applying their defaults, and passing the new flag to every attribute panel.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel.FormFieldFactory;
import com.vaadin.data.Property;

class MappedSuperclassChangeListener implements Property.ValueChangeListener {
    final FormFieldFactory factory;

    MappedSuperclassChangeListener(FormFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // Skips changes made while the panel is being filled.
        if (factory.panel.activating) {
            return;
        }
        factory.panel.initInheritanceFields();
        factory.panel.initMappedSuperclassField();
        factory.panel.setMappedSuperclassFieldsDefaultValues();

        // The value is unboxed directly, so the property is expected to hold a non-null Boolean.
        boolean mappedSuperclass = (Boolean) event.getProperty().getValue();
        // An entity that stops being a mapped superclass also stops being a meta class; turning
        // the flag on leaves the meta-class setting as it is.
        if (!mappedSuperclass && factory.panel.entity.isMetaClass()) {
            factory.panel.entity.setMetaClass(false);
        }
        for (AttributePropertiesPanel panel : factory.panel.attributePanels.values()) {
            panel.mappedSuperClassChange(mappedSuperclass);
        }
    }
}
