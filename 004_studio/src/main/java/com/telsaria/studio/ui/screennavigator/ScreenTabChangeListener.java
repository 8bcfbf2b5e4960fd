package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.sd.ScreenDesignPanel;
import com.vaadin.ui.TabSheet;

/**
 * Forwards tab switches to activatePanel, except while the page restores the previous tab after a
 * failed commit.
 */
public class ScreenTabChangeListener implements TabSheet.SelectedTabChangeListener {
    final ScreenDesignPage page;

    public ScreenTabChangeListener(ScreenDesignPage page) {
        this.page = page;
    }

    @Override
    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        // skip while the page itself switches back to the previous tab
        if (!page.disableTabListener) {
            ScreenDesignPanel selectedPage = (ScreenDesignPanel) event.getTabSheet().getSelectedTab();
            page.activatePanel(selectedPage);
        }
    }
}
