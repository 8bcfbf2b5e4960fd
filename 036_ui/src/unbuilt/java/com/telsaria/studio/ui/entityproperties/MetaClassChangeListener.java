/*
 * Reacts to the meta-class checkbox changing outside an editor update: it marks the edit modified,
 * refreshes the system and meta-class fields, clears the entity's flag when unchecked, and passes
 * the new value to every registered form listener.
 */
package com.telsaria.studio.ui.entityproperties;

import com.telsaria.studio.ui.datamodel.form.EntityFormListener;
import com.vaadin.data.Property;

class MetaClassChangeListener implements Property.ValueChangeListener {
    final EntityPropertiesPanel panel;

    MetaClassChangeListener(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (panel.editor.updating)
            return;
        panel.editor.markModified();
        panel.editor.refreshSystemFields();
        panel.editor.refreshMetaClassFields();

        // The cast unboxes the value, so it relies on a non-null Boolean.
        boolean isMetaClass = (Boolean) event.getProperty().getValue();

        if (isMetaClass == false && panel.editor.entity.isMetaClass()) {
            panel.editor.entity.setMetaClass(false);
        }

        for (EntityFormListener listener : panel.editor.formListeners.values()) {
            listener.onMetaClassChanged(isMetaClass);
        }
    }
}
