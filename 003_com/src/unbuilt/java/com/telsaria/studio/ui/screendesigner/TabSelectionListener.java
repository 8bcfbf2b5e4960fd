package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.vaadin.ui.TabSheet;

class TabSelectionListener implements TabSheet.SelectedTabChangeListener {
    final ScreenDesignPage page;

    TabSelectionListener(ScreenDesignPage page) {
        this.page = page;
    }

    @Override
    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        if (!page.switchingTab) {
            ScreenPart selectedTab = (ScreenPart) event.getTabSheet().getSelectedTab();
            page.switchPart(selectedTab);
        }
    }

}
