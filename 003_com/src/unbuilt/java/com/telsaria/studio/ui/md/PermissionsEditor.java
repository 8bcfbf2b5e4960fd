/*
 * A table dialog for editing a list of Permission entries, each with a type chosen from the
 * PermissionType constants and a free-text target. loadPermissions rebuilds the columns and a
 * fresh container and copies each permission into a row keyed by list position. commit validates
 * all rows and replaces the caller's list contents only when every row passes, then closes.
 * loadPermissions must be called before commit.
 */
package com.telsaria.studio.ui.md;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.MenuScreenItem.Permission;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.container2.IndexedOrderContainer;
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

    public PermissionsEditor(App app) {
        super(app, "Permissions");
        setWidth("600px");
    }

    public void loadPermissions(List<Permission> permissions) {
        this.permissions = permissions;

        // Removing the generated columns before adding them lets this method run more than once on
        // the same table.
        table.removeGeneratedColumn("_ACTIONS_");
        table.removeGeneratedColumn("type");
        table.removeGeneratedColumn("target");
        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator("Remove"));

        table.setDragMode(Table.TableDragMode.NONE);

        // The select options are the enum constant names, in declaration order, so a stored row
        // value can be turned back into a type with valueOf in commit.
        Collection<String> types = new ArrayList<String>();
        for (Permission.PermissionType type : Permission.PermissionType.values()) {
            types.add(type.name());
        }

        table.addGeneratedColumn("type", new SelectColumnGenerator(types, false));
        table.addGeneratedColumn("target", new StringColumnGenerator());

        // Each load starts from an empty container, dropping earlier rows.
        container = new IndexedOrderContainer();
        table.setContainerDataSource(container);

        container.addContainerProperty("type", String.class, "");
        container.addContainerProperty("target", String.class, "");

        table.setVisibleColumns(new Object[]{"_ACTIONS_", "type", "target"});
        table.setColumnHeaders(new String[] {"", "type", "target"});

        table.setColumnWidth("_ACTIONS_", 30);
        table.setColumnWidth("type", 260);
        table.setColumnWidth("target", 260);

        int i = 0;
        for (Permission permission : permissions) {

            Item item = container.addItem(i++);
            // Each permission must have a non-null type here, since its name is read directly.
            item.getItemProperty("type").setValue(permission.getType().name());
            item.getItemProperty("target").setValue(permission.getTarget());
        }

    }

    @Override
    protected void commit() {
        try {

            // A validation failure partway through leaves permissions unchanged, because rows are
            // built into this temporary list first.
            List<Permission> tempPermissions = new ArrayList<Permission>(container.size());

            for (Object itemId : container.getItemIds()) {
                Item item = container.getItem(itemId);
                Permission permission = new Permission();

                String type = (String)item.getItemProperty("type").getValue();
                // An unselected type, whether null or empty, stops the loop at the first such row,
                // and its message is the one shown.
                if (Strings.isNullOrEmpty(type))
                    throw new Validator.EmptyValueException("Type haven't selected");

                // The string comes from the select column, whose options are enum names, so it
                // maps straight back to a constant.
                permission.setType(Permission.PermissionType.valueOf(type));

                String target = (String)item.getItemProperty("target").getValue();
                if (Strings.isNullOrEmpty(target))
                    throw new Validator.EmptyValueException("Target haven't specified");
                permission.setTarget(target);

                tempPermissions.add(permission);
            }

            // Clearing and refilling keeps the caller's list object, so the edits are visible
            // through their reference.
            permissions.clear();
            permissions.addAll(tempPermissions);
            close();

        } catch (Validator.InvalidValueException e) {
            // The error is shown and the dialog stays open for correction.
            app.showErrorMessage("Validation error", e.getMessage());
            return;
        }
    }
}
