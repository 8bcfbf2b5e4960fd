/*
 * Applies edits of the join-table name field to the panel's new attribute. When canChangeJoinTable
 * holds, the change goes through a confirmation dialog, and JoinTableNameCloseListener acts on the
 * answer. Otherwise the name is applied at once.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.backend.metadata.DbMetadataService;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.vaadin.data.Property;

class JoinTableNameListener implements Property.ValueChangeListener {

    final AttributePropertiesPanel panel;

    JoinTableNameListener(AttributePropertiesPanel attributePropertiesPanel) {
        panel = attributePropertiesPanel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String tableName = (String) event.getProperty().getValue();
        if (canChangeJoinTable(tableName))
            panel.app.confirm(panel.messages.getMessage("AttributePropertiesPanel.wrongTableFormat"),
                    new JoinTableNameCloseListener(this, tableName));
        else
            applyJoinTableName(panel.newAttribute, tableName);
    }

    final void applyJoinTableName(Attribute newAttribute, String tableName) {
        // EMPTY is compared by reference and replaced rather than renamed, so the shared instance
        // itself is never modified.
        if (newAttribute.getJoinTable() == JoinTable.EMPTY)
            newAttribute.setJoinTable(new JoinTable(tableName));
        else
            newAttribute.getJoinTable().setName(tableName);
    }

    private boolean canChangeJoinTable(String tableName) {
        // Every condition must hold: the panel is initialized, the name is non-null and differs
        // from the current one, the entity supports join tables, and the name is free in the
        // project.
        return panel.initialized
                && tableName != null
                && !tableName.equals(panel.newAttribute.getJoinTable().getName())
                && DbMetadataService.isJoinTableSupported(panel.entity)
                && DbMetadataService.isTableNameFree(panel.project, tableName, panel.entity.isImported());
    }
}
