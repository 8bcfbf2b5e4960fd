/*
 * Copies the values selected in the owner's nameAttributes into the attribute set of the Index
 * selected in the owner's indexesTable, on every change reported by this list builder.
 */
package com.telsaria.studio.ui.ed.unique;

import com.telsaria.studio.common.model.Index;
import com.telsaria.studio.ui.common.ListBuilder;

import java.util.List;

class IndexAttributesBuilder extends ListBuilder {

    final EntityIndexesPanel owner;

    IndexAttributesBuilder(EntityIndexesPanel panel, String availableCaption, String selectedCaption) {
        super(availableCaption, selectedCaption);
        owner = panel;
    }

    @Override
    protected void valueChange(ChangeType changeType) {
        @SuppressWarnings("unchecked")
        List<String> selectedAttrs = (List<String>) (List<?>) owner.nameAttributes.getValue();
        Index idx = (Index) owner.indexesTable.getValue();
        // Clearing before re-adding makes the set hold exactly the current selection, added in the
        // selection's order.
        idx.getAttributes().clear();
        for (String attr : selectedAttrs) {
            idx.getAttributes().add(attr);
        }
    }
}
