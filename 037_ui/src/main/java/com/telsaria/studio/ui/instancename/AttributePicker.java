/*
 * A two-list picker that asks its owning panel to change the name pattern through
 * changeNamePattern whenever items are transferred or removed between the lists; other change
 * types trigger nothing.
 */
package com.telsaria.studio.ui.instancename;

import com.telsaria.studio.ui.common.ListBuilder;
import com.telsaria.studio.ui.ed.name.InstanceNamePanel;

class AttributePicker extends ListBuilder {

    final InstanceNamePanel owner;

    AttributePicker(InstanceNamePanel owner, String availableCaption, String selectedCaption) {
        super(availableCaption, selectedCaption);
        this.owner = owner;
    }

    @Override
    protected void valueChange(ListBuilder.ChangeType changeType) {
        if (changeType == ChangeType.TRANSFER || changeType == ChangeType.REMOVE) {
            owner.changeNamePattern();
        }
    }
}
