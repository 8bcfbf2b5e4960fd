/*
 * Gives the status-DEBUG style to any table cell whose row name the panel reports as executed.
 * Every other cell, including those with a null item id, gets no style.
 */
package com.telsaria.studio.ui.scripts;

import com.telsaria.studio.ui.dbfirst.scripts.ScriptsPanel;
import com.vaadin.data.Item;
import com.vaadin.ui.Table;

public class ScriptStyleGenerator implements Table.CellStyleGenerator {
    final ScriptsPanel panel;

    public ScriptStyleGenerator(ScriptsPanel panel) {
        this.panel = panel;
    }

    @Override
    public String getStyle(Table source, Object itemId, Object propertyId) {
        if (itemId != null) {
            Item item = panel.container.getItem(itemId);
            String name = (String) item.getItemProperty("name").getValue();
            if (panel.scriptExecuted(name))
                return "status-DEBUG";
        }
        return null;
    }
}
