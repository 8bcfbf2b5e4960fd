/*
 * Edits a list of permissions, each a type and a target, in a table with a remove action per row.
 * editPermissions keeps a reference to the caller's list, builds a select column whose options are
 * the PermissionType constant names, and loads one row per permission. commit turns each row back
 * into a Permission, rejecting rows with no type or no target, and only when all rows pass
 * replaces the caller's list contents in place and closes. editPermissions must run before commit,
 * which writes into the stored list.
 */
package com.telsaria.studio.ui.md;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.AbstractTabularEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.SelectColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.vaadin.data.Item;
import com.vaadin.data.Validator;
import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PermissionEditor extends AbstractTabularEditor {

    /**
     * The caller's list, held by reference; commit rewrites its contents in place.
     */
    private List<MenuScreenItem.Permission> permissions;

    public PermissionEditor(App app) {
        super(app, "Permissions");
        setWidth("600px");
    }

    public void editPermissions(List<MenuScreenItem.Permission> permissions) {
        this.permissions = permissions;
        // Removing the generated columns first lets editPermissions be called repeatedly without
        // stacking duplicate generators.
        table.removeGeneratedColumn("_ACTIONS_");
        table.removeGeneratedColumn("type");
        table.removeGeneratedColumn("target");
        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator("Remove"));
        table.setDragMode(Table.TableDragMode.NONE);
        // The select options are enum constant names, the same strings that commit later passes to
        // valueOf, so a chosen option always maps back to a constant.
        Collection<Object> types = new ArrayList<>();
        for (MenuScreenItem.Permission.PermissionType type : MenuScreenItem.Permission.PermissionType.values()) {
            types.add(type.name());
        }
        table.addGeneratedColumn("type", new SelectColumnGenerator(types, false));
        table.addGeneratedColumn("target", new StringColumnGenerator());
        // A fresh container per call discards rows from any earlier edit.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        container.addContainerProperty("type", String.class, "");
        container.addContainerProperty("target", String.class, "");

        table.setVisibleColumns(new Object[]{"_ACTIONS_", "type", "target"});
        table.setColumnHeaders(new String[]{"", "type", "target"});
        table.setColumnWidth("_ACTIONS_", 30);
        table.setColumnWidth("type", 260);
        table.setColumnWidth("target", 260);

        // Row ids are list indexes, e.g. two permissions become rows 0 and 1.
        int i = 0;
        for (MenuScreenItem.Permission permission : permissions) {
            Item item = container.addItem(i++);
            // The type is stored as its name() string so it matches one of the select options
            // built above.
            item.getItemProperty("type").setValue(permission.getType().name());
            item.getItemProperty("target").setValue(permission.getTarget());
        }
    }

    @Override
    protected void commit() {
        try {
            // Permissions are built in a separate list so a failure on any row leaves the caller's
            // list untouched.
            List<MenuScreenItem.Permission> newPermissions = new ArrayList<>(container.size());
            for (Object itemId : container.getItemIds()) {
                Item item = container.getItem(itemId);
                MenuScreenItem.Permission permission = new MenuScreenItem.Permission();
                String permissionType = (String) item.getItemProperty("type").getValue();
                // The empty check comes before valueOf, because valueOf throws
                // IllegalArgumentException on an empty string and that exception is not caught
                // below.
                if (Strings.isNullOrEmpty(permissionType)) {
                    throw new Validator.EmptyValueException("Type haven't selected");
                }
                permission.setType(MenuScreenItem.Permission.PermissionType.valueOf(permissionType));
                String target = (String) item.getItemProperty("target").getValue();
                if (Strings.isNullOrEmpty(target)) {
                    throw new Validator.EmptyValueException("Target haven't specified");
                }
                permission.setTarget(target);
                newPermissions.add(permission);
            }
            // clear then addAll keeps the caller's list object and replaces only its contents.
            permissions.clear();
            permissions.addAll(newPermissions);
            close();
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
        }
    }
}
