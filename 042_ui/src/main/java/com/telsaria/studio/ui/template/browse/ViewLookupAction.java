/*
 * Lookup action that reads its entity from a separate value field rather than from the lookup
 * field it serves. When a view has been set through the action, the view is added as an item to
 * every lookup field that the owner reports as related to the stored view name, and is then
 * selected in this action's own lookup field.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.common.vaadin.lookupaction.AbstractCreateViewAction;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.ui.Field;

import java.util.Collection;

import javax.annotation.Nullable;

class ViewLookupAction extends AbstractCreateViewAction {

    final TemplatePropertiesLayout owner;
    private LookupPickerField lookupField;
    private Field valueField;
    private String viewName;

    public ViewLookupAction(TemplatePropertiesLayout owner, LookupPickerField lookupField, Field valueField, String viewName) {
        super(owner.app, "view");
        this.owner = owner;
        this.lookupField = lookupField;
        this.valueField = valueField;
        this.viewName = viewName;
    }

    @Override
    @Nullable
    protected Entity getEntity() {
        // The value field must hold an Entity or null; any other value type fails this cast.
        return (Entity) valueField.getValue();
    }

    @Override
    protected void setViewActionPerformed(View view) {
        Collection<LookupPickerField> relatedFields = owner.getRelatedViewFields(viewName);
        // The view is added to the related fields before the value is set, so it is already among
        // their items when it is selected below.
        relatedFields.forEach(lookupPickerField ->
                lookupPickerField.addItem(view));
        lookupField.setValue(view);
    }
}
