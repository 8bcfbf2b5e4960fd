package com.telsaria.studio.ui.dbupdate;

import com.telsaria.studio.ui.dbupdates.DbUpdateScriptsPanel;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;

import java.util.Set;

/**
 * Writes editor edits back to the new scripts and to the row's source. Edits are ignored when
 * several rows are selected, when the row is missing, or when the script is not new.
 */
public class ScriptSourceListener implements Property.ValueChangeListener {

    final DbUpdateScriptsPanel panel;

    public ScriptSourceListener(DbUpdateScriptsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Object itemId = panel.table.getValue();
        if (itemId != null && itemId instanceof Set) {
            Set<?> ids = (Set<?>) itemId;
            if (ids.size() == 1) {
                itemId = ids.iterator().next();
            } else {
                return;
            }
        }
        if (itemId == null || panel.container.getItem(itemId) == null) {
            return;
        }
        String changedItemName = (String) panel.container.getItem(itemId).getItemProperty("name").getValue();
        if (changedItemName != null && panel.scripts.containsKey(changedItemName)) {
            panel.scripts.put(changedItemName, (String) event.getProperty().getValue());
            FormHelper.setPropertyValue(panel.container.getItem(itemId).getItemProperty("source"), event.getProperty().getValue());
        }
    }
}
