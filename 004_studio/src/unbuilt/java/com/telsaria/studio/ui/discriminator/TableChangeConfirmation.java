/*
 * Receives the user's answer to the confirmation dialog that TableNameListener raises for a
 * questionable table name.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;

class TableChangeConfirmation implements ConfirmListener {

    final String newTable;
    final TableNameListener tableListener;

    TableChangeConfirmation(TableNameListener tableListener, String newTable) {
        this.tableListener = tableListener;
        this.newTable = newTable;
    }

    @Override
    public void onClose(boolean actionConfirmed) {
        // On confirm the draft entity takes the new table; on decline the table field is reset to
        // the draft's current table, discarding the typed name.
        if (actionConfirmed) {
            tableListener.owner.draftEntity.setTable(newTable);
        } else {
            FormHelper.setPropertyValue(
                tableListener.owner.entityForm.getField("table"),
                tableListener.owner.draftEntity.getTable()
            );
        }
    }
}
