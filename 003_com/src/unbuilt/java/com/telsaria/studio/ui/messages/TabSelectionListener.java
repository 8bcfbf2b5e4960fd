/*
 * Listener that focuses the newly selected messages file editor whenever the selected locale tab
 * changes.
 */
package com.telsaria.studio.ui.messages;

import com.vaadin.ui.TabSheet;

class TabSelectionListener implements TabSheet.SelectedTabChangeListener {
    final LocaleMessagesTabs tabs;

    TabSelectionListener(LocaleMessagesTabs tabs) {
        this.tabs = tabs;
    }

    @Override
    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        tabs.focusSelectedTab();
    }
}
