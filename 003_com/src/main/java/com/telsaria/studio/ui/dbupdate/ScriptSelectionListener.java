/*
 * Table selection listener that passes the new value of the event's property, unchanged, to the
 * panel's updateForSelection.
 */
package com.telsaria.studio.ui.dbupdate;

import com.telsaria.studio.ui.dbupdates.DbUpdateScriptsPanel;
import com.vaadin.data.Property;

public class ScriptSelectionListener implements Property.ValueChangeListener {

    final DbUpdateScriptsPanel panel;

    public ScriptSelectionListener(DbUpdateScriptsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Object selectedItemId = event.getProperty().getValue();
        panel.updateForSelection(selectedItemId);
    }
}
