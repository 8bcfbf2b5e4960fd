package com.telsaria.studio.ui.instancename;

import com.telsaria.studio.ui.common.NavigationHandler;
import com.telsaria.studio.ui.NavigationRequest;

class PatternNavigator implements NavigationHandler {

    final InstanceNamePanel panel;

    PatternNavigator(InstanceNamePanel panel) {
        this.panel = panel;
    }

    @Override
    public NavigationRequest navigate(String identifier) {
        // Pushes the field into the entity before navigating. The result is not checked, so
        // navigation happens even if validation fails.
        panel.applyChanges(panel.entity);

        //method reference: no parameters, returns String
        if (identifier.matches("#\\w+")) {
            String methodName = identifier.substring(1);
            return new NavigationRequest().withMethod(true).withName(methodName).withParamTypes(new String[0]).withReturnType("String").withCreateIfMissing(true);
        } else {
            //NamePattern annotation
            return new NavigationRequest().withAnnotation(true).withName("NamePattern");
        }
    }
}
