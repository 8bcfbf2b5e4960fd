/*
 * Lookup action for a view picker that supplies the entity from a separate field. When the base
 * action creates a new view, the view is added to every related picker and then selected.
 */
package com.telsaria.studio.ui.palette.template;

import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.common.vaadin.lookupaction.AbstractCreateViewAction;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.ui.Field;

import javax.annotation.Nullable;

class LookupViewAction extends AbstractCreateViewAction {
    final AbstractPropertyPanel ownerPanel;
    private LookupPickerField picker;
    private Field valueField;
    private String relatedPropertyName;

    public LookupViewAction(AbstractPropertyPanel ownerPanel, LookupPickerField picker,
                            Field valueField, String relatedPropertyName) {
        super(ownerPanel.app, "view");
        this.ownerPanel = ownerPanel;
        this.picker = picker;
        this.valueField = valueField;
        this.relatedPropertyName = relatedPropertyName;
    }

    @Override
    @Nullable
    protected EntityModel getEntity() {
        // The entity is read from the companion value field, not from the picker itself, and may
        // be null.
        return (EntityModel) valueField.getValue();
    }

    @Override
    protected void setViewActionPerformed(View newView) {
        // The new view is added to every VIEW picker tied to relatedPropertyName before the
        // selection is set, so it is available as an item in all of them.
        ownerPanel.findRelatedPickers(relatedPropertyName).forEach(related -> related.addItem(newView));
        picker.setValue(newView);
    }
}
