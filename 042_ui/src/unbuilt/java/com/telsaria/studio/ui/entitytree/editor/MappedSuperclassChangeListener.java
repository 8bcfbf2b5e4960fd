/*
 * When the user toggles the mapped-superclass checkbox, it marks the editor modified, refreshes
 * the persistence and mapped-superclass fields, drops the meta-class flag when the entity stops
 * being a mapped superclass, and notifies every form listener of the new value; changes made
 * during presenter updates are ignored.
 */
package com.telsaria.studio.ui.entitytree.editor;

import com.telsaria.studio.ui.entitytree.form.EntityFormListener;
import com.vaadin.data.Property;

class MappedSuperclassChangeListener implements Property.ValueChangeListener {

    final EntityPropertyFieldFactory factory;

    MappedSuperclassChangeListener(EntityPropertyFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (factory.presenter.updating) return;

        factory.presenter.markModified();
        factory.presenter.updatePersistenceFields();
        factory.presenter.updateMappedSuperclassFields();

        boolean mappedSuperclass = (boolean) event.getProperty().getValue();
        if (mappedSuperclass == false && factory.presenter.entity.isMetaClass()) {
            factory.presenter.entity.setMetaClass(false);
        }

        // Listeners are notified only after the entity flags have been adjusted.
        for (EntityFormListener entityFormListener : factory.presenter.formListeners.values()) {
            ((EntityFormListener) entityFormListener).onMappedSuperclassChanged(mappedSuperclass);
        }
    }
}
