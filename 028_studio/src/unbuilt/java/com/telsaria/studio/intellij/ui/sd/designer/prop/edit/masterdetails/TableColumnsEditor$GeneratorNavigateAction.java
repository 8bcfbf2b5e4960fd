package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.propertyform.SimplePropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.NavigateTextField;
import com.telsaria.studio.intellij.ui.sd.designer.NavigateTextField$NavigateAction;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.TableColumnModel;
import com.telsaria.studio.ui.util.CodeNavigator$Context;
import com.intellij.ui.TextAccessor;

class TableColumnsEditor$GeneratorNavigateAction implements NavigateTextField$NavigateAction {
    private NavigateTextField generatorField;
    private SimplePropertyForm<TableColumnModel> form;
    private Runnable triggerCommit;
    final TableColumnsEditor editor;

    public TableColumnsEditor$GeneratorNavigateAction(TableColumnsEditor editor, NavigateTextField generatorField,
                                   SimplePropertyForm<TableColumnModel> form, Runnable triggerCommit) {
        this.editor = editor;
        this.generatorField = generatorField;
        this.form = form;
        this.triggerCommit = triggerCommit;
    }

    @Override
    public CodeNavigator$Context navigate(String text) {
        TextAccessor idField = ObjectPropertyHelper.getTextAccessorField(form, "id");
        // With no entity on the editor, the generic CUBA Entity class is used as the parameter
        // type.
        String clazz = editor.entity != null
                ? editor.entity.getPackageName() + "." + editor.entity.getClassName()
                : "com.telsaria.cuba.core.entity.Entity";
        String methodName = generatorField.getText();
        // An empty method name is derived from the id. If conversion leaves the id "name"
        // unchanged, the result is generateNameCell. Without an id, a notification is shown and
        // nothing opens.
        if (Strings.isNullOrEmpty(methodName)) {
            String id = idField.getText();
            if (Strings.isNullOrEmpty(id)) {
                CubaNotificationsManager.showNotification(SdResourceBundle.message("MethodInvokeField.idOrMethodNameNeeded"));
                return null;
            }
            id = Studio.convertToJavaIdentifier(id);
            char up = Character.toUpperCase(id.charAt(0));
            methodName = "generate" + up + id.substring(1) + "Cell";
            // A derived name goes in through setText. A typed name is committed through
            // triggerCommit instead.
            generatorField.setText(methodName);
        } else {
            triggerCommit.run();
        }
        // The editor is committed before navigation so the method name reaches the model first.
        editor.commit();
        // Asks for a method, created if absent, that returns Component and takes one parameter
        // named entity of the entity class.
        return new CodeNavigator$Context()
                .setMethod(true).setName(methodName)
                .setType("com.telsaria.cuba.gui.components.Component")
                .addSignature(clazz)
                .setCreate(true)
                .setParamNames("entity");
    }
}
