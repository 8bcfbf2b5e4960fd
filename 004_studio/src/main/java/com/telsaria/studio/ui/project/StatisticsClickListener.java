/*
 * Statistics button handler: each click delegates to owner.showStatistics, and the handler holds
 * no state besides the owner.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.Button;

public class StatisticsClickListener implements Button.ClickListener {

    final ProjectNavigatorContent owner;

    public StatisticsClickListener(ProjectNavigatorContent owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.showStatistics();
    }
}
