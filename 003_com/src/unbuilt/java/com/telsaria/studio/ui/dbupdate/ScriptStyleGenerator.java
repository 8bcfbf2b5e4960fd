package com.telsaria.studio.ui.dbupdate;

import com.telsaria.studio.ui.dbupdates.DbUpdateScriptsPanel;
import com.vaadin.data.Item;
import com.vaadin.ui.Table;

import org.apache.commons.lang.StringUtils;

/**
 * Active scripts are highlighted, and names ending in "_DropScript.sql" are marked as errors.
 * Non-active scripts missing from appliedScriptNames get "to-delete". Applied ones get no style.
 */
class ScriptStyleGenerator implements Table.CellStyleGenerator {

    final DbUpdateScriptsPanel panel;

    ScriptStyleGenerator(DbUpdateScriptsPanel panel) {
        this.panel = panel;
    }

    @Override
    public String getStyle(Table source, Object itemId, Object propertyId) {
        final Item item = panel.scriptContainer.getItem(itemId);
        if (item != null) {
            Object scriptName = item.getItemProperty("name").getValue();
            if (panel.isActive(item)) {
                if (scriptName instanceof String && StringUtils.endsWith((String) scriptName, "_DropScript.sql")) {
                    return "status-ERROR";
                } else {
                    return "status-DEBUG";
                }
            } else if (!panel.appliedScriptNames.contains(scriptName)) {
                return "to-delete";
            }
        }
        return "";
    }
}
