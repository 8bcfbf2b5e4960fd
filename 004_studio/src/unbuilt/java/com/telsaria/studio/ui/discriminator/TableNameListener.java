/*
 * Keeps the draft entity's table in step with the table field. A change is written straight
 * through unless the panel is not loading, the name is non-null and differs, the entity is
 * persistent and the name is judged wrong for the project; then a confirmation dialog decides.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.backend.entity.EntityUtils;
import com.vaadin.data.Property;

class TableNameListener implements Property.ValueChangeListener {

    final EntityPropertiesPanel owner;

    TableNameListener(EntityPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        final String newTable = (String) event.getProperty().getValue();
        if (canChangeTable(newTable)) {
            owner.app.showConfirmDialog(
                owner.messages.getMessage("EntityPropertiesPanel.wrongTableFormat"),
                new TableChangeConfirmation(this, newTable)
            );
        } else {
            // Also reached for null, unchanged names and changes made while the panel is loading.
            owner.draftEntity.setTable(newTable);
        }
    }

    // true when the new table name has to be confirmed by the user first
    private boolean canChangeTable(String newTable) {
        return !owner.loading && newTable != null && !newTable.equals(owner.draftEntity.getTable()) && EntityUtils.isPersistent(owner.entity) &&
            EntityUtils.isWrongTableName(owner.project, newTable, owner.entity.isImported());
    }
}
