/*
 * Pushes an edited table name into the panel's entity preview after calling updateGenerateDdlField
 * with false. Events raised while the panel's activating flag is set are ignored.
 */
package com.telsaria.studio.ui.ed.prop;

import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeListener;

class TableNameListener implements ValueChangeListener {
    final EntityPropertiesPanel panel;

    TableNameListener(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (panel.activating)
            return;
        String table = (String) event.getProperty().getValue();
        panel.updateGenerateDdlField(false);
        panel.entityPrev.setTable(table);
    }
}
