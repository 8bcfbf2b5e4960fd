/*
 * On a tab switch, refreshes the newly selected tab's content and then tells the properties page
 * to post its page event.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.vaadin.ui.TabSheet;

class TabChangeListener
    implements TabSheet.SelectedTabChangeListener {
    final ProjectPropertiesPage owner;

    public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        // Every tab in the sheet must implement Refreshable, or this cast throws.
        Refreshable refreshable = (Refreshable) event.getTabSheet().getSelectedTab();
        refreshable.refresh();
        owner.postPageEvent();
    }

    TabChangeListener(ProjectPropertiesPage owner) {
        this.owner = owner;
    }
}
