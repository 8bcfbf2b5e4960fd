package com.telsaria.studio.ui.service;

import com.telsaria.studio.ui.serviced.ServiceDesignPage;
import com.telsaria.studio.ui.serviced.ServiceDesignPanel;
import com.vaadin.ui.TabSheet;

public class ServiceTabListener implements TabSheet.SelectedTabChangeListener {
    final ServiceDesignPage page;

    public ServiceTabListener(ServiceDesignPage page) {
        this.page = page;
    }

    @Override
    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        // Skips selections made by the page itself. The cast expects every tab to be a
        // ServiceDesignPanel.
        if (!page.disableTabListener) {
            ServiceDesignPanel tab = (ServiceDesignPanel) event.getTabSheet().getSelectedTab();
            page.activatePanel(tab);
        }
    }
}
