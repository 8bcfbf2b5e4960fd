package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.vaadin.ui.TabSheet;

/**
 * Forwards tab switches to activatePage, except while the page restores the previous tab after a
 * failed commit.
 */
class ScreenTabChangeListener implements TabSheet.SelectedTabChangeListener {
    final ScreenDesignPage page;

    ScreenTabChangeListener(ScreenDesignPage page) {
        this.page = page;
    }

    @Override
    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        // skip while the page itself switches back to the previous tab
        if (!page.switchingTab) {
            ScreenEditorTab selectedPage = (ScreenEditorTab) event.getTabSheet().getSelectedTab();
            page.activatePage(selectedPage);
        }
    }
}
