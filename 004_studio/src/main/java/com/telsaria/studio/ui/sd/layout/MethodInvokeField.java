/*
 * Gives a text field whose navigate action opens or creates a handler method with no parameters.
 * When the field is empty, the action takes a name from the component's id and writes it back into
 * the field. If there is no id, it shows a notification and returns null, so no navigation
 * happens.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.MemberContext;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.common.NavigateTextField.NavigateAction;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.vaadin.ui.Component;

public class MethodInvokeField extends NavigateTextField {
    public MethodInvokeField(final String caption, final Component component,
                             CodeNavigator navigationListener, final App app) {
        super(caption, navigationListener);
        setAction(new NavigateAction() {
            @Override
            public CodeNavigator.Context navigate(String actionId) {
                String handlerName = textField.getValue();
                // Only a Button's id is read. For any other component the id stays null, which
                // leads to the notification path.
                if (Strings.isNullOrEmpty(handlerName)) {
                    String id = null;
                    if (component instanceof Button) {
                        id = ((Button) component).getComponentId();
                    }

                    if (Strings.isNullOrEmpty(id)) {
                        app.showWrapNotification(app.getBean(Messages.class).get("MethodInvokeField.idOrMethodNameNeeded"));
                        return null;
                    }

                    // Example: the id "save" gives "onSaveClick". Only the first character is
                    // upper-cased and the rest is kept as is. Writing the name back means the next
                    // navigate uses it directly.
                    handlerName = "on" + Character.toUpperCase(id.charAt(0)) + id.substring(1) + "Click";
                    textField.setValue(handlerName);
                }
                // The empty String array adds one signature with no parameters, and
                // setCreate(true) marks the context for creation rather than plain lookup.
                return new CodeNavigator.Context().setMethod(true).setName(handlerName)
                        .addSignature(new String[0]).setCreate(true);
            }
        });
    }
}
