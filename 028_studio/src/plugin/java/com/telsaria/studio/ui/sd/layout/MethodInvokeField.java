/*
 * A text field whose navigation action builds a code-navigation context for a method named by the
 * field's text. When the field is empty, the name is derived from the component's id. For example,
 * an id converted to "saveBtn" gives "onSaveBtnClick", and that name is written back into the
 * field. Without an id, the action shows a notification and returns null instead of a context.
 * Timer components get a signature with a Timer parameter named "source". Every other component
 * gets a signature with no arguments.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Timer;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.telsaria.studio.ui.util.CodeNavigator.Context;
import com.vaadin.ui.Component;

public class MethodInvokeField extends NavigateTextField {

    public MethodInvokeField(String caption, Component component, CodeNavigator codeNavigator) {
        super(caption, codeNavigator);

        setAction(event -> {
            String methodName = textField.getValue();
            if (Strings.isNullOrEmpty(methodName)) {
                String id = null;

                if (component instanceof Identifiable) {
                    id = ((Identifiable) component).getComponentId();
                }

                if (!Strings.isNullOrEmpty(id)) {
                    id = Studio.convertToJavaIdentifier(id);
                    // Only the first character is upper-cased and the rest of the converted id is
                    // kept as is, so this relies on the conversion returning a non-empty string.
                    methodName = "on" + Character.toUpperCase(id.charAt(0)) + id.substring(1) + "Click";
                    // Writing the derived name into the field means later invocations take the
                    // non-empty branch and reuse it unchanged.
                    textField.setValue(methodName);
                } else {
                    CubaNotificationsManager.showNotification(SdResourceBundle.message("MethodInvokeField.idOrMethodNameNeeded"));

                    return null;
                }
            }

            // Both branches mark the context as a method to be created if absent; they differ only
            // in the parameter list.
            Context context = new Context().setMethod(true).setName(methodName);
            if (component instanceof Timer) {
                return context.addSignature("com.telsaria.cuba.gui.components.Timer").setCreate(true).setParamNames("source");
            } else {
                return context.addSignature().setCreate(true);
            }
        });
    }
}
