/*
 * Button click listener that calls deleteIndex on the panel passed to its constructor, once per
 * click.
 */
package com.telsaria.studio.ui.entity.constraint;

import com.telsaria.studio.ui.ed.unique.EntityIndexesPanel;
import com.vaadin.ui.Button;

public class RemoveConstraintListener implements Button.ClickListener {

    final EntityIndexesPanel panel;

    public RemoveConstraintListener(EntityIndexesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        panel.deleteIndex();
    }
}
