package com.telsaria.studio.ui.template.lookup;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.common.vaadin.lookupaction.AbstractEditViewAction;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.template.browse.TemplatePropertiesLayout;
import com.vaadin.ui.Field;

import javax.annotation.Nullable;

/**
 * Edit action that opens the Entity held in valueField, using the view chosen in lookupField.
 */
class LookupEditAction extends AbstractEditViewAction {
    private LookupPickerField lookupField;
    private Field valueField;
    final TemplatePropertiesLayout owner;

    public LookupEditAction(TemplatePropertiesLayout owner, LookupPickerField lookupField, Field valueField) {
        super(owner.app);
        this.owner = owner;
        this.lookupField = lookupField;
        this.valueField = valueField;
    }

    @Nullable
    @Override
    protected Entity getEntity() {
        // May return null when no value is set. A non-Entity value fails the cast.
        return (Entity) valueField.getValue();
    }

    @Override
    protected String getViewName() {
        // Null when no view is selected. Otherwise the selected value must be a View.
        return lookupField.getValue() == null ? null : ((View)lookupField.getValue()).getName();
    }
}
