/*
 * Remove button handler: turns off the panel's show-only-new-scripts filter, removes the table's
 * selected scripts through the panel, then puts the filter back to the value it had before the
 * click.
 */
package com.telsaria.studio.ui.dbupdate;

import com.telsaria.studio.ui.dbupdates.DbUpdateScriptsPanel;
import com.vaadin.ui.Button;

public class RemoveSelectedClickListener implements Button.ClickListener {

    final DbUpdateScriptsPanel panel;

    public RemoveSelectedClickListener(DbUpdateScriptsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // отключение фильтрации записей по флажку на время удаления
        Boolean filterState = panel.showOnlyNewScriptsCheck.getValue();
        panel.showOnlyNewScriptsCheck.setValue(false);

        panel.removeScripts(panel.table.getValue());

        // возвращаем флажок фильтра к прежнему состоянию
        panel.showOnlyNewScriptsCheck.setValue(filterState);
    }
}
