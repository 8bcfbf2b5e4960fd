/*
 * Forwards tab changes on a Vaadin TabSheet to the page. Unless the page's disableTabListener flag
 * is set, the newly selected tab is cast to ScreenDesignPanel and passed to activatePanel.
 */
package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.sd.ScreenDesignPanel;
import com.vaadin.ui.TabSheet;

class TabSelectionListener implements TabSheet.SelectedTabChangeListener {
    final ScreenDesignPage page;

    TabSelectionListener(ScreenDesignPage page) {
        this.page = page;
    }

    @Override
    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        if (!page.disableTabListener) {
            ScreenDesignPanel selectedTab = (ScreenDesignPanel) event.getTabSheet().getSelectedTab();
            page.activatePanel(selectedTab);
        }
    }

}
