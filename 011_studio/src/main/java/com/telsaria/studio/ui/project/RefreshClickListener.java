/*
 * Asks the project navigator content to show its statistics again when the refresh button is
 * clicked; nothing else is changed.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.Button;

public class RefreshClickListener implements Button.ClickListener {
    final ProjectNavigatorContent window;

    public RefreshClickListener(ProjectNavigatorContent window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        window.showStatistics();
    }
}
