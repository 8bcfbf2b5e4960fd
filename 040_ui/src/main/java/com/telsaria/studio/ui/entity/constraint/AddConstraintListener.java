/*
 * Button click listener that calls addIndex(true) on the panel it was built with, once per click.
 */
package com.telsaria.studio.ui.entity.constraint;

import com.telsaria.studio.ui.ed.unique.EntityIndexesPanel;
import com.vaadin.ui.Button;

class AddConstraintListener implements Button.ClickListener {

    final EntityIndexesPanel panel;

    AddConstraintListener(EntityIndexesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        panel.addIndex(true);
    }
}
