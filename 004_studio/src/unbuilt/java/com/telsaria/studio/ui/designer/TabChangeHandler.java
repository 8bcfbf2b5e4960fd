/*
 * Forwards tab selection changes to EntityDesignPage.switchPage. While the page reverts a
 * selection itself (switchingTab), forwarding is skipped, since it would loop back into
 * switchPage.
 */
package com.telsaria.studio.ui.designer;

import com.vaadin.ui.TabSheet;

class TabChangeHandler implements TabSheet.SelectedTabChangeListener {
    final EntityDesignPage page;

    TabChangeHandler(EntityDesignPage page) {
        this.page = page;
    }

    @Override
    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        if (page.switchingTab) {
            return;
        }
        // The cast requires every tab in the sheet to be an EntityPage.
        EntityPage currentPage = (EntityPage) event.getTabSheet().getSelectedTab();
        page.switchPage(currentPage);
    }
}
