/*
 * Re-runs the panel's not-null annotation check on each property change, but only after
 * panel.initCompleted is set, so changes made during setup are ignored.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

class AttributeRefresher implements PropertyChangeHandler {
    final AttributePropertiesPanel panel;

    AttributeRefresher(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        if (panel.initCompleted) {
            panel.checkNotNullAnnotation();
        }
    }
}
