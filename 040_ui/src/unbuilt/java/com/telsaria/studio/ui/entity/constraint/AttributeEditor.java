package com.telsaria.studio.ui.entity.constraint;

import com.telsaria.studio.common.model.UniqueConstraint;
import com.telsaria.studio.ui.common.ActionContext;
import com.telsaria.studio.ui.common.TwoListSelector;

import java.util.List;

/**
 * Column selector that writes its selection into the constraint selected in the owner's table.
 */
class AttributeEditor extends TwoListSelector {

    final UniqueConstraintPanel owner;

    AttributeEditor(UniqueConstraintPanel owner, String availableCaption, String selectedCaption) {
        super(availableCaption, selectedCaption);
        this.owner = owner;
    }

    @Override
    protected void applyChanges(ActionContext context) {
        // Replaces the constraint's attributes with the current selection, keeping the selector's
        // order. Expects a row to be selected.
        List selected = owner.attributeEditor.getSelected();
        UniqueConstraint constraint = (UniqueConstraint) owner.constraintTable.getValue();
        constraint.getAttributes().clear();
        for (Object o : selected) {
            constraint.getAttributes().add((String) o);
        }
    }
}
