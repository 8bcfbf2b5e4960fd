/*
 * Loads the selected script row into the panel's code editor. The editor is bound to the row's
 * source property, the panel's source text is set, and editing is locked when scriptExecuted
 * reports the row's name.
 */
package com.telsaria.studio.ui.scripts;

import com.telsaria.studio.ui.dbfirst.scripts.ScriptsPanel;
import com.vaadin.data.Item;
import com.vaadin.data.Property;

public class ScriptSelectListener implements Property.ValueChangeListener {
    final ScriptsPanel panel;

    public ScriptSelectListener(ScriptsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Object itemId = event.getProperty().getValue();
        if (itemId != null) {
            Item item = panel.container.getItem(itemId);
            panel.codeEditor.setPropertyDataSource(item.getItemProperty("source"));
            panel.setSource((String) item.getItemProperty("source").getValue());
            String name = (String) item.getItemProperty("name").getValue();
            boolean debug = panel.scriptExecuted(name);
            panel.setCodeReadOnly(debug);
        } else {
            panel.codeEditor.setPropertyDataSource(null);
            panel.setSource("");
            panel.setCodeReadOnly(true);
        }
    }
}
