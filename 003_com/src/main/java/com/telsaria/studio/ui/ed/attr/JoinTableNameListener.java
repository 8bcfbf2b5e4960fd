package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.annotation.JoinTable;
import com.vaadin.data.Property;

/**
 * Copies the join table name typed in the field onto panel.attributeItem.getBean().
 */
class JoinTableNameListener implements Property.ValueChangeListener {
    final AttributePropertiesPanel panel;

    JoinTableNameListener(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String joinTableNameValue = (String) event.getProperty().getValue();
        setJoinTableName(panel.attributeItem.getBean(), joinTableNameValue);
    }

    private void setJoinTableName(EntityAttribute model, String joinTableName) {
        // No join table is held as null, so a new JoinTable is created for the name.
        if (model.getJoinTable() == null) {
            model.setJoinTable(new JoinTable(joinTableName));
        } else {
            model.getJoinTable().setName(joinTableName);
        }
    }
}
