/*
 * Handles navigation from the invoke field to a controller method. It settles the method name,
 * commits the form and then the editor, and returns a Context for a method, which may be created,
 * with one Component parameter named source. An empty field gets a name derived from the action
 * id; when the id is also empty, no navigation happens.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.NavigateTextField;
import com.telsaria.studio.intellij.ui.sd.designer.NavigateTextField.NavigateAction;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ActionModel;
import com.telsaria.studio.ui.util.CodeNavigator.Context;
import com.intellij.ui.TextAccessor;

class InvokeNavigationAction implements NavigateAction {
    private final NavigateTextField invokeField;
    private final AbstractPropertyForm<ActionModel> form;
    private Runnable triggerCommit;
    final ActionsEditor actionsEditor;

    public InvokeNavigationAction(ActionsEditor actionsEditor, NavigateTextField invokeField,
                                  AbstractPropertyForm<ActionModel> form,
                                  Runnable triggerCommit) {
        this.actionsEditor = actionsEditor;
        this.invokeField = invokeField;
        this.form = form;
        this.triggerCommit = triggerCommit;
    }

    @Override
    public Context navigate(String targetText) {
        String method;
        // Blank invoke text makes the name come from the current text of the id field.
        if (Strings.isNullOrEmpty(targetText)) {

            TextAccessor idField = ObjectPropertyHelper.getTextAccessorField(form, "id");

            String text = idField.getText();
            if (Strings.isNullOrEmpty(text)) {
                // Returns null after the notice without committing anything, so there is nothing
                // to navigate to.
                CubaNotificationsManager.showNotification(SdResourceBundle.message("ActionsEditor.idNeeded"));
                return null;
            }
            method = Studio.convertToJavaIdentifier(text);
            // For example, the identifier "saveAll" becomes "SaveAll", and the prefix then yields
            // "onSaveAll", which is also written into the invoke field.
            method = CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, method);
            method = "on" + method;
            invokeField.setText(method);
        } else {
            method = targetText;
        }

        // The form-level commit runs first so the field's value, including a generated name, is
        // committed to the model before the editor-level commit.
        triggerCommit.run();
        actionsEditor.commit();

        return new Context()
                .setMethod(true)
                .setName(method)
                .addSignature("com.telsaria.cuba.gui.components.Component")
                .setCreate(true)
                .setParamNames("source");
    }
}
