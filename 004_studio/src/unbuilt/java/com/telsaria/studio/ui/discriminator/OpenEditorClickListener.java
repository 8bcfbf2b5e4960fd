/*
 * Publishes an EditEntityClassEvent on each click through the controller of the field's panel. The
 * separately stored panel reference is not read.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.common.event.EditEntityClassEvent;
import com.vaadin.ui.Button;

class OpenEditorClickListener implements Button.ClickListener {
    final DiscriminatorField view;
    final EntityPropertiesPanel panel;

    OpenEditorClickListener(DiscriminatorField view, EntityPropertiesPanel panel) {
        this.view = view;
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        view.panel.controller.publish(new EditEntityClassEvent());
    }
}
