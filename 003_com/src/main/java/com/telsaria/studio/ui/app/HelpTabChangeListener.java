/*
 * Handles tab selection in the help accordion. When the newly selected tab is a HelpContentLayout,
 * its current HTML is copied into the session, so the session follows the help tab the user is
 * looking at. Any other kind of tab is ignored.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

class HelpTabChangeListener implements TabSheet.SelectedTabChangeListener {
    final HelpPanel panel;

    HelpTabChangeListener(HelpPanel panel) {
        this.panel = panel;
    }

    @Override
    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        Component tabContent = event.getTabSheet().getSelectedTab();
        if (!(tabContent instanceof HelpContentLayout)) {
            return;
        }
        HelpContentLayout contentLayout = (HelpContentLayout) tabContent;
        contentLayout.storeContentInSession();
    }
}
