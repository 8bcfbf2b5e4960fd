/*
 * Edit-view action for a view picker: the entity comes from the linked entity field and the view
 * name from the View selected in the picker, and each is null while its field is empty. The base
 * action is built from the owner panel's app.
 */
package com.telsaria.studio.ui.palette.template;

import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.common.vaadin.lookupaction.AbstractEditViewAction;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.ui.Field;

import javax.annotation.Nullable;

class EntityViewAction extends AbstractEditViewAction {
    private LookupPickerField picker;
    private Field entityField;
    final AbstractPropertyPanel owner;

    public EntityViewAction(AbstractPropertyPanel owner, LookupPickerField picker, Field entityField) {
        super(owner.app);
        this.owner = owner;
        this.picker = picker;
        this.entityField = entityField;
    }

    @Nullable
    @Override
    protected EntityModel getEntity() {
        return (EntityModel) entityField.getValue();
    }

    @Override
    protected String getViewName() {
        // Picker items are View objects, so the selection is cast and its name returned.
        return picker.getValue() == null ? null : ((View) picker.getValue()).getName();
    }
}
