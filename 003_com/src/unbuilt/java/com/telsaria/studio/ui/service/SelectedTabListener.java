/*
 * Activates the newly selected tab's panel on the page unless the page's disableTabListener flag
 * is set. The selected tab is cast to ServiceDesignPanel, so every tab must be one.
 */
package com.telsaria.studio.ui.service;

import com.telsaria.studio.ui.serviced.ServiceDesignPage;
import com.telsaria.studio.ui.serviced.ServiceDesignPanel;
import com.vaadin.ui.TabSheet;

class SelectedTabListener implements TabSheet.SelectedTabChangeListener {

    final ServiceDesignPage page;

    SelectedTabListener(ServiceDesignPage page) {
        this.page = page;
    }

    @Override
    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        if (!page.disableTabListener) {
            ServiceDesignPanel panel = (ServiceDesignPanel) event.getTabSheet().getSelectedTab();
            page.activatePanel(panel);
        }
    }
}
