/*
 * Table dialog for editing a list of permissions, each a PermissionType and a free-text target.
 * loadPermissions must run before commit: it rebuilds the columns and a fresh container, then adds
 * one row per permission keyed 0, 1, 2 and so on. commit turns the rows back into Permission
 * objects in container order and rejects an empty type or target. Only when every row passes does
 * it replace the contents of the caller's list and close the dialog.
 */
package com.telsaria.studio.ui.menunav;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Permission;
import com.telsaria.studio.common.model.PermissionType;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.util.ReorderableContainer;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.AbstractTabularEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.SelectColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.vaadin.data.Item;
import com.vaadin.data.Validator;
import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PermissionsEditor extends AbstractTabularEditor {

    private List<Permission> permissions;

    public PermissionsEditor(App backend) {
        super(backend, "Permissions");
        setWidth("600px");
    }

    public void loadPermissions(List<Permission> permissions) {
        this.permissions = permissions;

        table.removeGeneratedColumn("_ACTIONS_");
        table.removeGeneratedColumn("type");
        table.removeGeneratedColumn("target");

        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator("Remove"));
        table.setDragMode(Table.TableDragMode.NONE);

        // The type choices are the enum constant names in declaration order, so a stored row value
        // maps back to a constant by name.
        Collection<String> permissionTypes = new ArrayList<>();
        for (PermissionType permissionType : PermissionType.values()) {
            permissionTypes.add(permissionType.name());
        }
        table.addGeneratedColumn("type", new SelectColumnGenerator(permissionTypes, false));
        table.addGeneratedColumn("target", new StringColumnGenerator());

        container = new ReorderableContainer();
        table.setContainerDataSource(container);
        container.addContainerProperty("type", String.class, "");
        container.addContainerProperty("target", String.class, "");

        table.setVisibleColumns("_ACTIONS_", "type", "target");
        table.setColumnHeaders("", "type", "target");

        table.setColumnWidth("_ACTIONS_", 30);
        table.setColumnWidth("type", 260);
        table.setColumnWidth("target", 260);

        int i = 0;
        for (Permission permission : permissions) {
            Item newItem = container.addItem(i++);
            // Rows store the type as its enum name, so each loaded permission needs a non-null
            // type.
            newItem.getItemProperty("type").setValue(permission.getType().name());
            newItem.getItemProperty("target").setValue(permission.getTarget());
        }
    }

    @Override
    protected void commit() {
        try {
            List<Permission> newPermissions = new ArrayList<>(container.size());
            for (Object itemId : container.getItemIds()) {
                Item item = container.getItem(itemId);
                Permission permission = new Permission();
                String typeName = (String) item.getItemProperty("type").getValue();
                if (Strings.isNullOrEmpty(typeName)) {
                    throw new Validator.EmptyValueException("Type haven't selected");
                }
                // The type column offers only PermissionType names, so the text stored in the row
                // converts back through valueOf.
                permission.setType(PermissionType.valueOf(typeName));
                String target = (String) item.getItemProperty("target").getValue();
                if (Strings.isNullOrEmpty(target)) {
                    throw new Validator.EmptyValueException("Target haven't specified");
                }
                permission.setTarget(target);
                newPermissions.add(permission);
            }

            // The list given to loadPermissions is changed in place, so every holder of that
            // reference sees the committed permissions.
            permissions.clear();
            permissions.addAll(newPermissions);
            close();
        } catch (Validator.InvalidValueException e) {
            app.showTrayMessageWithDescription("Validation error", e.getMessage());
        }
    }
}
