/*
 * Writes the attribute selector's chosen list back into the unique constraint selected in the
 * panel's table whenever the list builder reports an action. The constraint's previous attributes
 * are cleared first, so the chosen list replaces them instead of adding to them.
 */
package com.telsaria.studio.ui.editor.unique;

import com.telsaria.studio.common.model.UniqueConstraint;
import com.telsaria.studio.ui.common.ActionType;
import com.telsaria.studio.ui.common.ListBuilder;

import java.util.Iterator;
import java.util.List;

class AttributesSelector extends ListBuilder {
    final EntityUniqueConstraintPanel panel;

    AttributesSelector(EntityUniqueConstraintPanel panel, String availableLabel, String chosenLabel) {
        super(availableLabel, chosenLabel);
        this.panel = panel;
    }

    @Override
    protected void onAction(ActionType actionType) {
        // The panel creates its attributeSelector as an instance of this class, so this reads this
        // selector's own chosen items.
        List<?> set = panel.attributeSelector.getItems();
        UniqueConstraint constraint = (UniqueConstraint) panel.table.getValue();
        constraint.getAttributes().clear();
        for (Iterator<?> iterator = set.iterator(); iterator.hasNext(); ) {
            String attrName = (String) iterator.next();
            constraint.getAttributes().add(attrName);
        }

    }
}
