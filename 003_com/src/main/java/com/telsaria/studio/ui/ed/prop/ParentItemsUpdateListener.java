/*
 * Refreshes the parent combo box of the properties panel when a watched value changes, and does
 * nothing while the panel is activating. It drops candidates that are not common-data-store
 * entities, adds the sorted entities the panel returns for a set holding the panel's own entity,
 * and picks the default parent for the entity's id type when nothing is chosen.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.ui.ComboBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Updates parent candidates
 */
class ParentItemsUpdateListener implements ValueChangeListener {

    final EntityPropertiesPanel window;

    ParentItemsUpdateListener(EntityPropertiesPanel panel) {
        window = panel;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        ComboBox parentCombo = (ComboBox) window.form.getField("parent");
        if (parentCombo != null && !window.activating) {
            List<Entity> suitableParents = window.getAllEntitiesSorted(Collections.singleton(window.entity));
            // Iterates a copy because items are removed from the combo inside the loop.
            for (Object existing : new ArrayList<>(parentCombo.getItemIds())) {
                if (existing instanceof BaseEntity) {
                    if (!((BaseEntity) existing).isCommonDataStore()) {
                        parentCombo.removeItem(existing);
                    }
                } else {
                    // An item that is not a BaseEntity ends the whole update here, so nothing is
                    // added and no default is set.
                    return;
                }
            }
            parentCombo.addItems(suitableParents);
            if (parentCombo.getValue() == null) {
                Entity idEntity = IdTypeHelper.getDefaultParent(IdTypeHelper.getIdType(window.entity), window.project);
                parentCombo.setValue(idEntity);
            }
        }
    }
}
