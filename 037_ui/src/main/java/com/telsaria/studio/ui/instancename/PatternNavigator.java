/*
 * Turns an identifier chosen in the name-pattern field into a navigation target: "#name" becomes a
 * String-returning method with no parameters, to open or create, and anything else targets the
 * NamePattern annotation.
 */
package com.telsaria.studio.ui.instancename;

import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.ed.name.InstanceNamePanel;

class PatternNavigator implements NavigateTextField.NavigateAction {

    final InstanceNamePanel panel;

    PatternNavigator(InstanceNamePanel panel) {
        this.panel = panel;
    }

    @Override
    public CodeNavigator.Context navigate(String identifier) {
        panel.commit(panel.entity);

        //method reference: no parameters, returns String
        if (identifier.matches("#\\w+")) {
            // matches covers the whole string, so "#getLabel" yields "getLabel" while "#a.b" falls
            // to the annotation branch.
            String methodName = identifier.substring(1);
            return new CodeNavigator.Context().setMethod(true).setName(methodName).addSignature(new String[0]).setType("String").setCreate(true);
        } else {
            //NamePattern annotation
            return new CodeNavigator.Context().setAnnotation(true).setName("NamePattern");
        }
    }
}
