/*
 * Copies each new join table name carried by a property change event onto the panel's
 * attributePrev model.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.annotation.JoinTable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Join table name changes handler.
 */
class AttributePropertiesPanel$JoinTableChangeListener implements PropertyChangeListener {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$JoinTableChangeListener(AttributePropertiesPanel attributePropertiesPanel) {
        this.panel = attributePropertiesPanel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // The new value is cast to String, and a null name is passed on unchanged.
        String newName = (String) event.getNewValue();
        setJoinTableName(panel.attributePrev, newName);
    }

    private void setJoinTableName(EntityAttributeModel attributeModel,
                          String joinTableName) {
        // NULL_ANNOTATION is a static marker compared by identity, so it is replaced with a new
        // JoinTable carrying the name instead of being renamed; any other join table is renamed in
        // place.
        if (attributeModel.getJoinTable() == JoinTable.NULL_ANNOTATION) {
            attributeModel.setJoinTable(new JoinTable(joinTableName));
        } else {
            attributeModel.getJoinTable().setName(joinTableName);
        }
    }
}
