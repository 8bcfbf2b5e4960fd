package com.telsaria.studio.ui.template.lookup;

import com.telsaria.studio.common.model.Config;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.common.vaadin.lookupaction.AbstractEditViewAction;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.ui.Field;

import javax.annotation.Nullable;

/**
 * Edit action that opens the Config held in valueField, using the view chosen in lookupField.
 */
class LookupEditAction extends AbstractEditViewAction {
    private LookupPickerField lookupField;
    private Field valueField;
    final TemplateEditor owner;

    public LookupEditAction(TemplateEditor owner, LookupPickerField lookupField, Field valueField) {
        super(owner.context);
        this.owner = owner;
        this.lookupField = lookupField;
        this.valueField = valueField;
    }

    @Nullable
    @Override
    protected Config getEntity() {
        // May return null when no value is set. A non-Config value fails the cast.
        return (Config) valueField.getValue();
    }

    @Override
    protected String getViewName() {
        // Null when no view is selected. Otherwise the selected value must be a View.
        return lookupField.getValue() == null ? null : ((View)lookupField.getValue()).getName();
    }
}
