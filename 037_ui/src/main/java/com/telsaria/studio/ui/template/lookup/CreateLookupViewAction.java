/*
 * A lookup action that creates a view for the entity selected in a source field, then offers the
 * new view in every field tied to the same related property and selects it in the lookup field.
 * getEntity and setViewActionPerformed are the two hooks of AbstractCreateViewAction that this
 * class fills in.
 */
package com.telsaria.studio.ui.template.lookup;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.common.vaadin.lookupaction.AbstractCreateViewAction;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.template.browse.TemplatePropertiesLayout;
import com.vaadin.ui.Field;

import javax.annotation.Nullable;

class CreateLookupViewAction  extends AbstractCreateViewAction {

    private LookupPickerField lookupField;
    private Field sourceField;
    private String relatedProperty;
    final TemplatePropertiesLayout templateEditor;

    public CreateLookupViewAction(TemplatePropertiesLayout templateEditor, LookupPickerField lookupField, Field sourceField, String relatedProperty) {
        super(templateEditor.app, "view");
        this.templateEditor = templateEditor;
        this.lookupField = lookupField;
        this.sourceField = sourceField;
        this.relatedProperty = relatedProperty;
    }

    @Nullable
    @Override
    protected Entity getEntity() {
        // The source field is expected to hold an Entity; returns null while nothing is chosen.
        return (Entity) sourceField.getValue();
    }

    @Override
    protected void setViewActionPerformed(View view) {
        // The view is added to every field bound to relatedProperty, so each of them offers it,
        // not only this lookup field.
        templateEditor.getRelatedViewFields(relatedProperty).forEach(field -> field.addItem(view));

        // Selecting the view fires the lookup field's value-change listeners.
        lookupField.setValue(view);
    }
}
