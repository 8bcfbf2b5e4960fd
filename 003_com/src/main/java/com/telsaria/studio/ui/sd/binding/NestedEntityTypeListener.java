/*
 * Keeps a nested datasource's entity in step with the attribute name chosen in the form. It looks
 * up the new name on the parent datasource's entity. If that attribute's type is itself an Entity,
 * that type becomes the nested datasource's entity.
 */
package com.telsaria.studio.ui.sd.binding;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;

class NestedEntityTypeListener implements PropertyChangeHandler {
    final DatasourceEditor owner;
    private Item item;

    NestedEntityTypeListener(DatasourceEditor owner, Item item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onValueChange(Property property) {
        Datasource ds = (Datasource)((BeanItem)item).getBean();
        // Non-nested datasources are left unchanged.
        if (ds.isNested()) {
            String name = (String)property.getValue();
            // A null or empty name keeps the current entity.
            if (!Strings.isNullOrEmpty(name)) {
                Entity master = ds.getParent().getEntity();
                // Without a parent entity there is nothing to look the name up in, so nothing
                // changes.
                if (master != null) {
                    EntityAttribute nestedAttribute = master.getAttributeEx(name);
                    // No change happens when the name matches no attribute.
                    if (nestedAttribute != null) {
                        Datatype type = nestedAttribute.getType();
                        // Attributes whose type is not an Entity leave the entity unchanged.
                        if (type instanceof Entity) {
                            ds.setEntity((Entity)type);
                        }
                    }
                }
            }
        }
    }
}
