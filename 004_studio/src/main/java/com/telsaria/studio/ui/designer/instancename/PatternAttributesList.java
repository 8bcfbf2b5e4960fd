/*
 * Dual-list builder for the instance-name panel that calls changeNamePattern on its owning panel
 * whenever items are transferred or removed.
 */
package com.telsaria.studio.ui.designer.instancename;

import com.telsaria.studio.ui.ed.name.InstanceNamePanel;
import com.telsaria.studio.ui.common.ItemAction;
import com.telsaria.studio.ui.common.ListBuilder;

class PatternAttributesList extends ListBuilder {
    final InstanceNamePanel panel;

    PatternAttributesList(InstanceNamePanel owner, String availableDescription, String selectedDescription) {
        super(availableDescription, selectedDescription);

        this.panel = owner;
    }

    @Override
    protected void valueChange(ListBuilder.ChangeType action) {
        // Other change types leave the pattern untouched.
        if (action == ChangeType.TRANSFER || action == ChangeType.REMOVE)
            panel.changeNamePattern();
    }
}
