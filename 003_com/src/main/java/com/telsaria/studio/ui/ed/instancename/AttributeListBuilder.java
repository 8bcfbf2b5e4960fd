/*
 * Passes list-builder change notifications on to the instance name panel. Only transfers and
 * removals of attributes make the panel recompute its name pattern; other change types are
 * ignored.
 */
package com.telsaria.studio.ui.ed.instancename;

import com.telsaria.studio.ui.ed.name.InstanceNamePanel;
import com.telsaria.studio.ui.common.ListBuilder;

public class AttributeListBuilder extends ListBuilder {
    final InstanceNamePanel panel;

    public AttributeListBuilder(InstanceNamePanel panel, String availableLabel, String chooseLabel) {
        super(availableLabel, chooseLabel);
        this.panel = panel;
    }

    @Override
    protected void valueChange(ListBuilder.ChangeType type) {
        if (type == ChangeType.TRANSFER || type == ChangeType.REMOVE) {
            panel.changeNamePattern();
        }
    }
}
