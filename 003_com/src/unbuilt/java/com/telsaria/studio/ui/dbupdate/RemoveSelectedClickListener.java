package com.telsaria.studio.ui.dbupdate;

import com.telsaria.studio.ui.dbupdates.DbUpdateScriptsPanel;
import com.vaadin.ui.Button;

class RemoveSelectedClickListener implements Button.ClickListener {

    final DbUpdateScriptsPanel panel;

    RemoveSelectedClickListener(DbUpdateScriptsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // отключение фильтрации записей по флажку на время удаления
        Boolean filterState = (Boolean) panel.showNewOnlyCheckBox.getValue();
        panel.showNewOnlyCheckBox.setValue(false);

        panel.removeSelected(panel.scriptTable.getValue());

        // возвращаем флажок фильтра к прежнему состоянию
        panel.showNewOnlyCheckBox.setValue(filterState);
    }
}
