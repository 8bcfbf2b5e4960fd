/*
 * Button click listener that shows the project navigator page's statistics again each time the
 * button is clicked; it holds only that page.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.Button;

class RefreshClickListener implements Button.ClickListener {
    final ProjectNavigatorContent page;

    RefreshClickListener(ProjectNavigatorContent page) {
        this.page = page;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        page.showStatistics();
    }
}
