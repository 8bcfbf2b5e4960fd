package com.telsaria.studio.ui.instancename;

import com.telsaria.studio.ui.common.ChangeType;
import com.telsaria.studio.ui.common.DualListSelect;

class AttributePicker extends DualListSelect {

    final InstanceNamePanel owner;

    AttributePicker(InstanceNamePanel owner, String availableCaption, String selectedCaption) {
        super(availableCaption, selectedCaption);
        this.owner = owner;
    }

    @Override
    protected void onChange(ChangeType changeType) {
        // Only transfers and removals change the selection, so other change types leave the
        // pattern alone.
        if (changeType == ChangeType.TRANSFER || changeType == ChangeType.REMOVE) {
            owner.refreshPattern();
        }
    }
}
