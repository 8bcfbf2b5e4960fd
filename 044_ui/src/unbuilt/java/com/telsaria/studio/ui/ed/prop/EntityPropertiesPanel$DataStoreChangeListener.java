package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.ui.ComboBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class EntityPropertiesPanel$DataStoreChangeListener implements ValueChangeListener {
    final EntityPropertiesPanel owner;

    EntityPropertiesPanel$DataStoreChangeListener(EntityPropertiesPanel owner) {
        this.owner = owner;
    }

    public void valueChange(ValueChangeEvent event) {
        ComboBox parentField = (ComboBox)this.owner.form.getField("parent");
        // Ignored while the owner is activating, so filling the form does not rebuild the parent
        // list.
        if (parentField != null && !this.owner.activating) {
            List allEntities = this.owner.getAllEntitiesSorted(Collections.singleton(this.owner.entity));
            // The ids are copied so items can be removed while iterating.
            Iterator iterator = (new ArrayList(parentField.getItemIds())).iterator();

            while(iterator.hasNext()) {
                Object o = iterator.next();
                // The first id that isn't a BaseEntity ends the whole refresh. The re-add and the
                // default below are then skipped.
                if (!(o instanceof BaseEntity)) {
                    return;
                }

                BaseEntity parent = (BaseEntity)o;
                // Parents in the common data store stay. The others are dropped and then all
                // entities, except this one, are added back.
                if (!parent.isCommonDataStore()) {
                    parentField.removeItem(parent);
                }
            }

            parentField.addItems(allEntities);
            // The default parent is applied only when no parent is chosen.
            if (parentField.getValue() == null) {
                parentField.setValue(IdTypeHelper.getDefaultParent(IdTypeHelper.getIdType(this.owner.entity), this.owner.studioProject));
            }

        }
    }
}
