/*
 * Button handler whose only job is to ask the panel to start creating a new script; the panel does
 * all of the work.
 */
package com.telsaria.studio.ui.dbupdate;

import com.telsaria.studio.ui.dbupdates.DbUpdateScriptsPanel;
import com.vaadin.ui.Button;

public class NewScriptClickListener implements Button.ClickListener {

    final DbUpdateScriptsPanel panel;

    public NewScriptClickListener(DbUpdateScriptsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        panel.createNewScript();
    }
}
