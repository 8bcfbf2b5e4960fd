/*
 * Navigation for the pattern field: it first runs the panel's accepts, then turns a '#name' value
 * into a context for creating a parameterless String method, or otherwise points at the
 * NamePattern field.
 */
package com.telsaria.studio.ui.designer.instancename;

import com.telsaria.studio.ui.MemberContext;
import com.telsaria.studio.ui.common.NavigationAction;

class PatternNavigator implements NavigationAction {

    final InstanceNamePanel panel;

    PatternNavigator(InstanceNamePanel panel) {
        this.panel = panel;
    }

    @Override
    public MemberContext navigate(String value) {
        panel.accepts(panel.model);
        // '#getTitle' matches and gives method getTitle, while '#get Title' or 'abc' go to the
        // field branch.
        if (value.matches("#\\w+")) {
            String name = value.substring(1);
            return new MemberContext().setMethod(true).setName(name)
                    .addSignature(new String[0]).setOwner("String").setCreate(true);
        } else
            return new MemberContext().setFieldOnly(true).setName("NamePattern");
    }
}
