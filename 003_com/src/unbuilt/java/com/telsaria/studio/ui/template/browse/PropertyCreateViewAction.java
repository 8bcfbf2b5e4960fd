/*
 * Creates a view for the entity picked in a companion field. The new view is then offered in every
 * view picker tied to the given entity property and selected in this action's own lookup.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.common.vaadin.lookupaction.AbstractCreateViewAction;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.ui.Field;

import javax.annotation.Nullable;

class PropertyCreateViewAction extends AbstractCreateViewAction {

    private LookupPickerField lookupField;
    private Field entityField;
    private String propertyName;

    final TemplatePropertyPanel owner;

    public PropertyCreateViewAction(TemplatePropertyPanel owner, LookupPickerField lookupPickerField, Field entityField, String propertyName) {
        super(owner.app, "view");
        this.owner = owner;
        this.lookupField = lookupPickerField;
        this.entityField = entityField;
        this.propertyName = propertyName;
    }

    @Nullable
    @Override
    protected Entity getEntity() {
        // An empty companion field yields null.
        return (Entity) entityField.getValue();
    }

    @Override
    protected void setViewActionPerformed(View view) {
        // The view is added as an item to the related pickers before it is selected below, so it
        // is already among their options.
        owner.getRelatedViewFields(propertyName).forEach(field -> field.addItem(view));
        lookupField.setValue(view);
    }
}
