/*
 * Table dialog for editing a list of name/value params in place. loadParams must run before
 * commit: it rebuilds the generated columns and a fresh container, then copies each param into a
 * row keyed 0, 1, 2 and so on. commit reads the rows back in container order and rejects a row
 * whose name or value is empty. Only when every row passes does it replace the contents of the
 * caller's list and close the dialog.
 */
package com.telsaria.studio.ui.menunav;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Param;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.util.ReorderableContainer;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.AbstractTabularEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.vaadin.data.Item;
import com.vaadin.data.Validator;
import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.List;

public class ParamsEditor extends AbstractTabularEditor {

    private List<Param> params;

    public ParamsEditor(App backend) {
        super(backend, "Params");
        setWidth("600px");
    }

    /**
     * The given list itself is kept, not a copy, and commit writes its result into it.
     */
    public void loadParams(List<Param> params) {
        this.params = params;

        // Removing the generated columns first lets loadParams run again on the same table without
        // clashing with columns from an earlier load.
        table.removeGeneratedColumn("_ACTIONS_");
        table.removeGeneratedColumn("name");
        table.removeGeneratedColumn("value");

        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator("Remove"));
        table.setDragMode(Table.TableDragMode.NONE);

        table.addGeneratedColumn("name", new StringColumnGenerator());
        table.addGeneratedColumn("value", new StringColumnGenerator());

        // A new container on each load drops rows from an earlier load, and both properties
        // default to an empty string for added rows.
        container = new ReorderableContainer();
        table.setContainerDataSource(container);
        container.addContainerProperty("name", String.class, "");
        container.addContainerProperty("value", String.class, "");

        table.setVisibleColumns("_ACTIONS_", "name", "value");
        table.setColumnHeaders("", "name", "value");

        table.setColumnWidth("_ACTIONS_", 30);
        table.setColumnWidth("name", 260);
        table.setColumnWidth("value", 260);

        // Item ids are a running index, so three params get the ids 0, 1 and 2.
        int i = 0;
        for (Param param : params) {
            Item newItem = container.addItem(i++);
            newItem.getItemProperty("name").setValue(param.getName());
            newItem.getItemProperty("value").setValue(param.getValue());
        }
    }

    /**
     * Rows are built into a separate list, so a failing row leaves the caller's params untouched;
     * with rows (a, 1) and (b, empty), the second throws, the tray shows "Value cannot be empty"
     * and the dialog stays open.
     */
    @Override
    protected void commit() {
        try {
            List<Param> newParams = new ArrayList<>(container.size());
            for (Object itemId : container.getItemIds()) {
                Item item = container.getItem(itemId);
                Param param = new Param();
                String name = (String) item.getItemProperty("name").getValue();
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

            // The list is changed in place, so every holder of the reference given to loadParams
            // sees the new params.
            params.clear();
            params.addAll(newParams);
            close();
        } catch (Validator.InvalidValueException e) {
            app.showTrayMessageWithDescription("Validation error", e.getMessage());
        }
    }
}
