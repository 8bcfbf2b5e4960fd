package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.vaadin.data.Property;

/**
 * Copies the join table name typed in the field onto panel.defaultAttribute.
 */
class JoinTableNameListener implements Property.ValueChangeListener {
    final AttributePropertiesPanel panel;

    JoinTableNameListener(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String joinTableNameValue = (String) event.getProperty().getValue();
        setJoinTableName(panel.defaultAttribute, joinTableNameValue);
    }

    private void setJoinTableName(EntityAttribute model, String joinTableName) {
        // NONE is a shared constant compared by identity. Renaming it would change it for every
        // holder, so a new JoinTable is created instead.
        if (model.getJoinTable() == JoinTable.NONE) {
            model.setJoinTable(new JoinTable(joinTableName));
        } else {
            model.getJoinTable().setName(joinTableName);
        }
    }
}
