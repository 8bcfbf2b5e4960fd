/*
 * Turns the text typed in a method-name field into a Java identifier and has the field's item
 * create that handler method or navigate to it; nothing happens while the field has no item.
 */
package com.telsaria.studio.intellij.ui.sd.designer.handler;

import com.intellij.openapi.util.text.StringUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class MethodInvokeFieldAction extends AbstractAction {

    final HandlerEditorProvider provider;
    final HandlerEditorProvider.MethodInvokeField methodInvokeField;

    MethodInvokeFieldAction(HandlerEditorProvider.MethodInvokeField methodInvokeField, HandlerEditorProvider provider) {
        this.methodInvokeField = methodInvokeField;
        this.provider = provider;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (methodInvokeField.item != null) {
            String methodName = methodInvokeField.getText();
            // The raw text can hold characters a method name may not contain, so it goes through
            // sanitizeJavaIdentifier before reaching the generator.
            methodName = StringUtil.sanitizeJavaIdentifier(methodName);

            methodInvokeField.item.createHandlerMethodOrNavigate(methodName);
        }
    }
}
