/*
 * Edit action for the view chosen in a lookup picker; it gives the base action the entity from a
 * companion field and the name of the selected view.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.common.vaadin.lookupaction.AbstractEditViewAction;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.ui.Field;

import javax.annotation.Nullable;

class PropertyEditViewAction extends AbstractEditViewAction {

    private LookupPickerField lookupField;
    private Field entityField;

    final TemplatePropertyPanel owner;

    public PropertyEditViewAction(TemplatePropertyPanel owner, LookupPickerField lookupField, Field entityFiled) {
        super(owner.app);
        this.owner = owner;
        this.lookupField = lookupField;
        this.entityField = entityFiled;
    }

    @Nullable
    @Override
    protected Entity getEntity() {
        // Null when the companion field is empty.
        return (Entity) entityField.getValue();
    }

    @Override
    protected String getViewName() {
        // Null when no view is selected; otherwise the view's name, which may itself be blank.
        return lookupField.getValue() == null ? null : ((View) lookupField.getValue()).getName();
    }
}
