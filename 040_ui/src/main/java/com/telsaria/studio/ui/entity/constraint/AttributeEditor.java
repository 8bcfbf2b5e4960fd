/*
 * A ListBuilder bound to an owning panel. Whenever its selection changes, it copies the owner's
 * nameAttributes value into the attributes of the index selected in the owner's indexesTable.
 */
package com.telsaria.studio.ui.entity.constraint;

import com.telsaria.studio.common.model.Index;
import com.telsaria.studio.ui.common.ListBuilder;
import com.telsaria.studio.ui.ed.unique.EntityIndexesPanel;

import java.util.List;

class AttributeEditor extends ListBuilder {

    final EntityIndexesPanel owner;

    AttributeEditor(EntityIndexesPanel owner, String availableCaption, String selectedCaption) {
        super(availableCaption, selectedCaption);
        this.owner = owner;
    }

    @Override
    protected void valueChange(ListBuilder.ChangeType context) {
        List selected = owner.nameAttributes.getValue();
        Index constraint = (Index) owner.indexesTable.getValue();
        // Clearing and then re-adding replaces the attributes wholesale, so the index ends up with
        // exactly the selected names, in the order of the selection list.
        constraint.getAttributes().clear();
        for (Object o : selected) {
            constraint.getAttributes().add((String) o);
        }
    }
}
