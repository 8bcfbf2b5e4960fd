/*
 * Works out which generator method a table column's generator field should open and returns it as
 * a `MemberContext` description of a method to create. The method name is taken from the generator
 * field, or else derived from the column id and written back into that field. The owning
 * `TableColumnsEditor` is then committed. If both the generator field and the id are empty, a tray
 * message is shown and null is returned.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.ActionField;
import com.telsaria.studio.ui.common.NavigationAction;
import com.telsaria.studio.ui.MemberContext;

class GeneratorNavigateAction implements NavigationAction {

    private ActionField generatorField;
    private PropertyField idField;
    final TableColumnsEditor editor;

    public GeneratorNavigateAction(TableColumnsEditor editor, ActionField generatorField, PropertyField idField) {
        this.editor = editor;
        this.generatorField = generatorField;
        this.idField = idField;
    }

    @Override
    public MemberContext navigate(String owner) {
        // Uses the editor's entity as the argument type of the first signature, falling back to
        // the base entity type name when no entity was found.
        String ownerClass = editor.entity != null ?
                editor.entity.getPackageName() + "." + editor.entity.getClassName()
                : "com.telsaria.cuba.core.entity.Entity";
        String methodName = generatorField.getValue();

        if (Strings.isNullOrEmpty(methodName)) {
            // derive the generator method name from the column id
            String id = idField.getValue();
            // Without an id there is nothing to derive a name from, so navigation stops here.
            if (Strings.isNullOrEmpty(id)) {
                editor.app.showTrayMessage(editor.app.getRequiredBean(Messages.class).getMessage("MethodInvokeField.idOrMethodNameNeeded"));
                return null;
            }

            // Example: id "name" gives "generateNameCell". The name is stored in the bound
            // generator field before the commit below, so it becomes part of the column.
            methodName = "generate" + Character.toUpperCase(id.charAt(0)) + id.substring(1) + "Cell";
            generatorField.setValue(methodName);
        }
        // Commits the whole columns editor, which validates, writes the columns to the edited
        // property and closes the dialog. If validation fails the dialog stays open, but the
        // member context is still returned.
        editor.commit();
        return new MemberContext()
                .setMethod(true)
                .setName(methodName)
                .setOwner("com.telsaria.cuba.gui.components.Component")
                .addSignature(new String[]{ownerClass})
                .addSignature(new String[0])
                .setCreate(true)
                .setExceptions(new String[]{"entity"});

    }
}
