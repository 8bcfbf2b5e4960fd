/*
 * Resolves the cell generator method that a column's generator field navigates to. It takes the
 * name typed in that field, or derives one from the column id and writes it back into the field.
 * It then commits the owning editor and returns a navigation context for a method that takes the
 * edited entity and returns a component.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.util.CodeNavigator;

class GeneratorNavigateAction implements NavigateTextField.NavigateAction {

    private PropertyField idField;
    private NavigateTextField generatorField;
    final TableColumnsEditor editor;


    public GeneratorNavigateAction(TableColumnsEditor editor, NavigateTextField generatorField, PropertyField idField) {
        this.editor = editor;
        this.generatorField = generatorField;
        this.idField = idField;
    }

    @Override
    public CodeNavigator.Context navigate(String viewId) {
        // With no entity resolved on the editor, the parameter type falls back to the generic
        // entity class name.
        String entityParam = editor.entity != null ?
                editor.entity.getPackageName() + "." + editor.entity.getClassName() :
                "com.telsaria.cuba.core.entity.Entity";

        String generatorFieldValue = generatorField.getValue();
        String method = generatorFieldValue;
        if (Strings.isNullOrEmpty(method)) {
            String idFieldValue = idField.getValue();
            if (Strings.isNullOrEmpty(idFieldValue)) {
                CubaNotificationsManager.showNotification(SdResourceBundle.message("MethodInvokeField.idOrMethodNameNeeded"));
                // If there is neither a method name nor an id, a notification is shown and null is
                // returned.
                return null;
            }

            String javaId = Studio.convertToJavaIdentifier(idFieldValue);
            // The converted id is capitalised and wrapped, so an id converting to "userName"
            // yields "generateUserNameCell".
            method = "generate" + Character.toUpperCase(javaId.charAt(0)) + javaId.substring(1) + "Cell";

            // The derived name is written back into the bound field so that the commit below
            // stores it as the column's generator.
            generatorField.setValue(method);
        }

        // The editor's commit validates all rows and, only if they pass, writes the built columns
        // to the target field and closes the dialog.
        editor.commit();

        return new CodeNavigator.Context()
                .setMethod(true)
                .setName(method)
                .setType("com.telsaria.cuba.gui.components.Component")
                .addSignature(entityParam)
                .setCreate(true)
                .setParamNames(new String[]{ "entity" });
    }
}
