/*
 * Handles the answer to the join-table name confirmation raised by JoinTableNameListener. On
 * confirm, the typed name goes into the panel's new attribute through the parent. Otherwise the
 * name field is reset to the attribute's current join-table name, undoing the edit.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;

class JoinTableNameCloseListener implements ConfirmListener {

    final String tableName;
    final JoinTableNameListener parent;

    JoinTableNameCloseListener(JoinTableNameListener joinTableNameListener, String tableName) {
        parent = joinTableNameListener;
        this.tableName = tableName;
    }

    @Override
    public void onClose(boolean confirmed) {
        if (confirmed) {
            parent.applyJoinTableName(parent.panel.newAttribute, tableName);
        } else {
            FormHelper.setPropertyValue(
                    parent.panel.attributeForm.getField("joinTable.name"),
                    parent.panel.newAttribute.getJoinTable().getName()
            );
        }
    }
}
