/*
 * Lists attributes for the panel it is given and calls that panel's onAttributesChanged only on
 * TRANSFER or REMOVE actions; every other action is ignored.
 */
package com.telsaria.studio.ui.instancename;

import com.telsaria.studio.ui.ed.name.InstanceNamePanel;
import com.telsaria.studio.ui.common.ActionType;
import com.telsaria.studio.ui.common.ListBuilder;

class AttributeSelect extends ListBuilder {
    final InstanceNamePanel panel;

    AttributeSelect(InstanceNamePanel panel, String availableTitle, String selectedTitle){
        super(availableTitle,selectedTitle);
        this.panel = panel;
    }
    @Override
    protected void onAction(ActionType action){
        if (action == ActionType.TRANSFER || action == ActionType.REMOVE){
            panel.onAttributesChanged();
        }
    }
}
