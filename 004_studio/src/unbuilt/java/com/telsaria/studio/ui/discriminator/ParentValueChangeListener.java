/*
 * Refreshes the parent combo box of the entity form whenever the watched value changes. It removes
 * entries that are not common-data-store entities, adds the current candidate entities except this
 * entity, and selects the data store's default parent if nothing is chosen. Nothing happens while
 * the panel is loading or when the form has no parent field.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.backend.entity.DataStoreUtils;
import com.telsaria.studio.common.model.Entity;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class ParentValueChangeListener implements Property.ValueChangeListener {
    final EntityPropertiesPanel panel;

    ParentValueChangeListener(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        ComboBox entity = (ComboBox) panel.entityForm.getField("parent");
        if (entity == null || panel.loading) {
            return;
        }
        List<Entity> candidates = panel.getCandidateEntities(Collections.singleton(panel.entity));

        // Iterates over a copy because items are removed from the combo box inside the loop.
        Collection<?> values = new ArrayList<Object>(entity.getItemIds());
        for (Object value : values) {
            if (value instanceof Entity) {
                final Entity ent = (Entity) value;
                if (!ent.isCommonDataStore()) {
                    entity.removeItem(value);
                }
            } else {
                // Any non-Entity item id ends the whole refresh, so no candidates are added and no
                // default is chosen.
                return;
            }
        }
        entity.addItems(candidates);
        if (entity.getValue() == null) {
            entity.setValue(DataStoreUtils.getDefaultParent(DataStoreUtils.getDataStore(panel.entity), panel.project));
        }
    }

}
