/*
 * Routes tab selection changes to the page so the newly selected panel is activated, unless the
 * page has switched the listener off while it changes tabs itself.
 */
package com.telsaria.studio.ui.listener;

import com.vaadin.ui.TabSheet;

class ListenerTabChangeListener implements TabSheet.SelectedTabChangeListener {

    final EntityListenerDesignPage page;

    ListenerTabChangeListener(EntityListenerDesignPage page) {
        this.page = page;
    }

    @Override
    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        if (!page.disableTabListener) {
            // The cast assumes every tab in the sheet is an EntityListenerDesignPanel; any other
            // tab component throws ClassCastException here.
            EntityListenerDesignPanel activeTab = (EntityListenerDesignPanel) event.getTabSheet().getSelectedTab();
            page.activatePanel(activeTab);
        }
    }
}
