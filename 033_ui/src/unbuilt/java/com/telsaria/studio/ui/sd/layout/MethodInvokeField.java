/*
 * Action field whose action turns the entered text into a navigation target naming a method. If
 * the text field is empty, a name is derived from the id of a studio Button component and written
 * back into the field. With a name, the action returns a successful result with no arguments that
 * closes the previous view. With neither text nor id, it shows a notification and returns null.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionField;
import com.telsaria.studio.ui.common.Navigator;
import com.telsaria.studio.ui.NavigationResult;
import com.telsaria.studio.ui.ValueBinding;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.vaadin.ui.Component;

public class MethodInvokeField extends ActionField {
    public MethodInvokeField(String caption, Component component, ValueBinding binding, App app) {
        super(caption, binding);
        setAction(new Navigator() {
            @Override
            public NavigationResult navigate(String value) {
                // Text already typed by the user always takes priority over a derived name.
                String methodName = (String) textField.getValue();
                if (Strings.isNullOrEmpty(methodName)) {
                    String id = null;
                    // Only the studio Button type from gui.impl supplies an id; any other
                    // component leaves id null.
                    if (component instanceof Button) {
                        id = ((Button) component).getComponentId();
                    }
                    if (!Strings.isNullOrEmpty(id)) {
                        // The first letter of the id is capitalised and wrapped in "on…Click". For
                        // example, id "save" gives "onSaveClick" and "okBtn" gives "onOkBtnClick".
                        methodName = "on" + Character.toUpperCase(id.charAt(0)) + id.substring(1) + "Click";
                    } else {
                        app.showNotification(app.getBean(Messages.class).getMessage("MethodInvokeField.idOrMethodNameNeeded"));
                        return null;
                    }
                    // Writing the derived name back means the next action reuses it, even if the
                    // component id changes later.
                    textField.setValue(methodName);
                }
                return new NavigationResult()
                        .setSuccessful(true)
                        .setTarget(methodName)
                        .setArguments(new String[0])
                        .setClosePrevious(true);
            }
        });
    }
}
