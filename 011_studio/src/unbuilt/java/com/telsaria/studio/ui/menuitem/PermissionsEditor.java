/*
 * Table dialog for editing a list of permissions, each made of a type and a target. setPermissions
 * builds the table from the given list and keeps that list; the type column is a select over the
 * PermissionType constant names. commit turns the rows back into Permission objects and closes the
 * dialog. Only if all rows pass does it replace the stored list's contents in place.
 * setPermissions must run before commit.
 */
package com.telsaria.studio.ui.menuitem;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Permission;
import com.telsaria.studio.common.model.PermissionType;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.AbstractTabularEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.SelectColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.data.PropertyContainer;
import com.vaadin.data.Item;
import com.vaadin.data.Validator;
import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.List;

public class PermissionsEditor extends AbstractTabularEditor {

    private List<Permission> permissions;

    public PermissionsEditor(App app) {
        super(app, "Permissions");
        setWidth("600px");
    }

    public void setPermissions(List<Permission> items) {
        this.permissions = items;

        // Removed before being re-added because Table throws when a generated column id is added
        // twice; this lets setPermissions run again on the same dialog.
        table.removeGeneratedColumn("_ACTIONS_");
        table.removeGeneratedColumn("type");
        table.removeGeneratedColumn("target");

        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator("Remove"));
        table.setDragMode(Table.TableDragMode.NONE);

        // The choices are the enum constant names, the same strings that valueOf reads back in
        // commit.
        List<String> types = new ArrayList<>();
        for (PermissionType type: PermissionType.values()) {
            types.add(type.name());
        }
        table.addGeneratedColumn("type", new SelectColumnGenerator(types, false));
        table.addGeneratedColumn("target", new StringColumnGenerator());

        container = new PropertyContainer();
        table.setContainerDataSource(container);
        container.addContainerProperty("type", String.class, "");
        container.addContainerProperty("target", String.class, "");

        table.setVisibleColumns("_ACTIONS_", "type", "target");
        table.setColumnHeaders("", "type", "target");

        table.setColumnWidth("_ACTIONS_", 30);
        table.setColumnWidth("type", 260);
        table.setColumnWidth("target", 260);

        int index = 0;
        for (Permission permission : items) {
            // Row ids run 0, 1, 2 and so on in list order.
            Item item = container.addItem(index++);
            // Types are stored as names in the String-typed container column.
            item.getItemProperty("type").setValue(permission.getType().name());
            item.getItemProperty("target").setValue(permission.getTarget());
        }
    }

    @Override
    protected void commit() {
        try {
            // Built apart from the stored list, so a failing row leaves that list unchanged.
            List<Permission> result = new ArrayList<>(container.size());

            for (Object itemId : container.getItemIds()) {
                Item item = container.getItem(itemId);

                Permission permission = new Permission();

                String type = (String) item.getItemProperty("type").getValue();
                // An empty type or target stops the commit at the first offending row.
                if (Strings.isNullOrEmpty(type)) {
                    throw new Validator.EmptyValueException("Type haven't selected");
                }
                // The name chosen in the select maps back to its constant through valueOf.
                permission.setType(PermissionType.valueOf(type));


                String target = (String) item.getItemProperty("target").getValue();
                if (Strings.isNullOrEmpty(target)) {
                    throw new Validator.EmptyValueException("Target haven't specified");
                }
                permission.setTarget(target);

                result.add(permission);
            }

            // The stored list is the caller's list, updated in place.
            permissions.clear();
            permissions.addAll(result);

            close();
        } catch (Validator.InvalidValueException e) {
            // Validation errors keep the dialog open and show the message.
            app.showTrayNotificationWithDescription("Validation error", e.getMessage());
        }
    }
}
