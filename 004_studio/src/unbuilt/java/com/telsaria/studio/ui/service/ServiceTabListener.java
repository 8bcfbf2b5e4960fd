package com.telsaria.studio.ui.service;

import com.telsaria.studio.ui.serviced.ServiceDesignPage;
import com.vaadin.ui.TabSheet;

class ServiceTabListener implements TabSheet.SelectedTabChangeListener {
    final ServiceDesignPage page;

    ServiceTabListener(ServiceDesignPage page) {
        this.page = page;
    }

    @Override
    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        // Skips selections made by switchTab itself. The cast expects every tab to be a
        // ServiceTab.
        if (!page.ignoreTabChange) {
            ServiceTab tab = (ServiceTab) event.getTabSheet().getSelectedTab();
            page.switchTab(tab);
        }
    }
}
