package com.telsaria.studio.ui.dbupdate;

import com.telsaria.studio.ui.dbupdates.DbUpdateScriptsPanel;
import com.vaadin.data.Item;
import com.vaadin.ui.Table;

import org.apache.commons.lang.StringUtils;

/**
 * New scripts are highlighted, and names ending in "_DropScript.sql" are marked as errors.
 * Other scripts missing from appliedUpdates get "to-delete". Applied ones get no style.
 */
public class ScriptStyleGenerator implements Table.CellStyleGenerator {

    final DbUpdateScriptsPanel panel;

    public ScriptStyleGenerator(DbUpdateScriptsPanel panel) {
        this.panel = panel;
    }

    @Override
    public String getStyle(Table source, Object itemId, Object propertyId) {
        final Item item = panel.container.getItem(itemId);
        if (item != null) {
            Object scriptName = item.getItemProperty("name").getValue();
            if (panel.itemIsNew(item)) {
                if (scriptName instanceof String && StringUtils.endsWith((String) scriptName, "_DropScript.sql")) {
                    return "status-ERROR";
                } else {
                    return "status-DEBUG";
                }
            } else if (!panel.appliedUpdates.contains(scriptName)) {
                return "to-delete";
            }
        }
        return "";
    }
}
