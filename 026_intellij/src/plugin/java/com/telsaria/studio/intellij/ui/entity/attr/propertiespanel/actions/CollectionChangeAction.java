/*
 * Shows the orderBy field only when the attribute's collection type is List; other collection
 * types hide it and clear its value. Transient fields are left alone.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;

public class CollectionChangeAction implements PropertyAction {
    private AttributePropertiesPanel panel;
    private AttributeForm form;

    public CollectionChangeAction(AttributePropertiesPanel panel, AttributeForm form) {
        this.panel = panel;
        this.form = form;
    }

    @Override
    public void fire(String changedPropertyId) {
        // For a transient field the orderBy field keeps its current visibility and value.
        if (panel.isTransientField()) {
            return;
        }
        Datatypes.CollectionDatatype collectionType = (Datatypes.CollectionDatatype) form.getPropertyValue(changedPropertyId);
        if (Datatypes.CollectionDatatype.List.equals(collectionType)) {
            form.setVisibleField("orderBy",true);
        } else {
            // Clearing as well as hiding keeps a hidden orderBy from being saved. This also
            // happens when the collection type is null.
            form.setVisibleField("orderBy",false);
            form.setPropertyValue("orderBy", null);
        }
    }
}
