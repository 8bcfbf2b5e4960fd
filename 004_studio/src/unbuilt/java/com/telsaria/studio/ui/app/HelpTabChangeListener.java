/*
 * Saves the newly selected help tab's content to the session each time the accordion selection
 * changes, so the stored content follows the tab being shown.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet.SelectedTabChangeEvent;
import com.vaadin.ui.TabSheet.SelectedTabChangeListener;

class HelpTabChangeListener implements SelectedTabChangeListener {
    final HelpPanel2 panel;

    HelpTabChangeListener(HelpPanel2 panel) {
        this.panel = panel;
    }

    @Override
    public void selectedTabChange(SelectedTabChangeEvent event) {
        Component selected = event.getTabSheet().getSelectedTab();
        // Tabs that are not help panels are ignored.
        if (!(selected instanceof HelpPanel)) {
            return;
        }
        ((HelpPanel) selected).saveContentToSession();
    }
}
