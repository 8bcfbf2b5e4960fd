/*
 * Include button handler: hands the table's current selection to the panel to include those
 * scripts, then reads the selection again to refresh the buttons and code editor.
 */
package com.telsaria.studio.ui.dbupdate;

import com.telsaria.studio.ui.dbupdates.DbUpdateScriptsPanel;
import com.vaadin.ui.Button;

public class IncludeSelectedClickListener implements Button.ClickListener {

    final DbUpdateScriptsPanel panel;

    public IncludeSelectedClickListener(DbUpdateScriptsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        panel.includeScripts(panel.table.getValue());
        panel.updateButtonsAndCodeEditor(panel.table.getValue());
    }
}
