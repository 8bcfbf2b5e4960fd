package com.telsaria.studio.ui.listener;

import com.vaadin.ui.TabSheet;

/**
 * Routes user tab selection to ListenerDesignPage.switchTab, except while the page reverts the
 * selection itself.
 */
class ListenerTabChangeListener implements TabSheet.SelectedTabChangeListener {

    final ListenerDesignPage page;

    ListenerTabChangeListener(ListenerDesignPage page) {
        this.page = page;
    }

    @Override
    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        if (!page.switchingTab) {
            // Every tab in the sheet must implement ListenerDesignView, or this cast fails.
            ListenerDesignView activeTab = (ListenerDesignView) event.getTabSheet().getSelectedTab();
            page.switchTab(activeTab);
        }
    }
}
