/*
 * Edits a list of name/value parameters in a three-column table with a remove action per row.
 * editParams keeps a reference to the caller's list, rebuilds the generated columns and a fresh
 * container, and loads one row per parameter. commit reads every row back, rejects any row whose
 * name or value is empty, and only when all rows pass does it replace the caller's list contents
 * in place and close. editParams must run before commit, because commit writes into the list it
 * stored.
 */
package com.telsaria.studio.ui.md;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.AbstractTabularEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.vaadin.data.Item;
import com.vaadin.data.Validator;
import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.List;

public class ParamEditor extends AbstractTabularEditor {

    /**
     * The caller's own list, held by reference; commit rewrites its contents rather than returning
     * a new list, so the caller sees the edits directly.
     */
    private List<MenuScreenItem.Param> params;

    public ParamEditor(App app) {
        super(app, "Params");
        setWidth("600px");
    }

    public void editParams(List<MenuScreenItem.Param> params) {
        this.params = params;
        // Generated columns are removed before being added again, so calling editParams a second
        // time on the same editor does not stack a second generator on each column.
        table.removeGeneratedColumn("_ACTIONS_");
        table.removeGeneratedColumn("name");
        table.removeGeneratedColumn("value");
        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator("Remove"));
        table.setDragMode(Table.TableDragMode.NONE);
        table.addGeneratedColumn("name", new StringColumnGenerator());
        table.addGeneratedColumn("value", new StringColumnGenerator());
        // A new container per call drops any rows left from an earlier edit.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        container.addContainerProperty("name", String.class, "");
        container.addContainerProperty("value", String.class, "");

        table.setVisibleColumns(new Object[]{"_ACTIONS_", "name", "value"});
        table.setColumnHeaders(new String[]{"", "name", "value"});
        table.setColumnWidth("_ACTIONS_", 30);
        table.setColumnWidth("name", 260);
        table.setColumnWidth("value", 260);

        // Item ids are list indexes in order, e.g. three params become rows 0, 1 and 2.
        int i = 0;
        for (MenuScreenItem.Param param : params) {
            Item item = container.addItem(i++);
            item.getItemProperty("name").setValue(param.getName());
            item.getItemProperty("value").setValue(param.getValue());
        }
    }

    @Override
    protected void commit() {
        try {
            // Rows go into a new list first, so a validation failure on any row leaves the
            // caller's list unchanged.
            List<MenuScreenItem.Param> newParams = new ArrayList<>(container.size());
            for (Object itemId : container.getItemIds()) {
                Item item = container.getItem(itemId);
                MenuScreenItem.Param param = new MenuScreenItem.Param();
                String name = (String) item.getItemProperty("name").getValue();
                // isNullOrEmpty rejects null and the empty string only; a name of a single space
                // passes.
                if (Strings.isNullOrEmpty(name)) {
                    throw new Validator.EmptyValueException("Name cannot be empty");
                }
                param.setName(name);
                String value = (String) item.getItemProperty("value").getValue();
                if (Strings.isNullOrEmpty(value)) {
                    throw new Validator.EmptyValueException("Value cannot be empty");
                }
                param.setValue(value);
                newParams.add(param);
            }
            // clear then addAll keeps the same list object that editParams received.
            params.clear();
            params.addAll(newParams);
            close();
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
        }
    }
}
