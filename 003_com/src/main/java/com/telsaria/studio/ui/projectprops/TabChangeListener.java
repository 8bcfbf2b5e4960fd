/*
 * Passes tab changes on the properties page's tab sheet to the newly selected tab and then to the
 * page.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.vaadin.ui.TabSheet;

class TabChangeListener implements TabSheet.SelectedTabChangeListener {
    final ProjectPropertiesPage owner;

    TabChangeListener(ProjectPropertiesPage owner) {
        this.owner = owner;
    }

    @Override
    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        // Every tab in this sheet must implement SelectableTab, or this cast throws
        // ClassCastException.
        SelectableTab tab = (SelectableTab)event.getTabSheet().getSelectedTab();
        tab.onTabSelected();
        // The page event is posted only after the new tab has been notified.
        this.owner.postPageEvent();
    }
}
