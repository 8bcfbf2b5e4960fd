/*
 * Asks the panel to start adding a new attribute on each click and touches no other state.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.vaadin.ui.Button;

public class ReloadClickListener implements Button.ClickListener {

    final EntityPropertiesPanel panel;

    public ReloadClickListener(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        panel.addNewAttribute();
    }

}
