/*
 * Decides where navigation from the name pattern field leads. It first runs the panel's
 * validation, which also stores the pattern into the entity.
 */
package com.telsaria.studio.ui.ed.instancename;

import com.telsaria.studio.ui.ed.name.InstanceNamePanel;
import com.telsaria.studio.ui.NavigationContext;
import com.telsaria.studio.ui.common.NavigateAction;

class PatternNavigator implements NavigateAction {
    final InstanceNamePanel panel;

    PatternNavigator(InstanceNamePanel panel) {
        this.panel = panel;
    }

    @Override
    public NavigationContext navigate(String text) {
        panel.isEntityValid(panel.entity);
        // "#name" refers to a parameterless entity method returning String
        if (text.matches("#\\w+")) {
            String methodName = text.substring(1);
            return new NavigationContext()
                    .setMethod(true)
                    .setName(methodName)
                    .addSignature(new String[0])
                    .setReturnType("String")
                    .setCreate(true);
        } else {
            return new NavigationContext()
                    .setClass(true)
                    .setName("NamePattern");
        }
    }
}
