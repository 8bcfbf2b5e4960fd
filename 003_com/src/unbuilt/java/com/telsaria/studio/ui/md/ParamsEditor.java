/*
 * A table dialog for editing a list of Param name/value pairs. loadParams rebuilds the generated
 * columns and a fresh container, then copies each param into a row. commit validates every row
 * and, only if all pass, replaces the contents of the same list given to loadParams before
 * closing. loadParams must run before commit, because params is otherwise unset.
 */
package com.telsaria.studio.ui.md;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Param;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.container2.IndexedOrderContainer;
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

    public ParamsEditor(App app) {
        super(app, "Params");
        setWidth("600px");
    }

    public void loadParams(List<Param> params) {
        this.params = params;

        // Existing generated columns are removed first, so calling loadParams again does not add a
        // second column under the same id.
        table.removeGeneratedColumn("_ACTIONS_");
        table.removeGeneratedColumn("name");
        table.removeGeneratedColumn("value");

        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator("Remove"));
        table.setDragMode(Table.TableDragMode.NONE);
        table.addGeneratedColumn("name", new StringColumnGenerator());
        table.addGeneratedColumn("value", new StringColumnGenerator());

        // A new container per load drops any rows left from a previous list.
        container = new IndexedOrderContainer();
        table.setContainerDataSource(container);

        container.addContainerProperty("name", String.class, "");
        container.addContainerProperty("value", String.class, "");

        table.setVisibleColumns(new Object[]{"_ACTIONS_", "name", "value"});
        table.setColumnHeaders(new String[]{"", "name", "value"});

        table.setColumnWidth("_ACTIONS_", 30);
        table.setColumnWidth("name", 260);
        table.setColumnWidth("value", 260);

        int i = 0;
        for (Param param : params) {

            // Row ids follow list order starting at zero; three params give ids 0, 1 and 2.
            Item item = container.addItem(i++);

            item.getItemProperty("name").setValue(param.getName());
            item.getItemProperty("value").setValue(param.getValue());
        }

    }

    @Override
    protected void commit() {
        try {

            // Rows are collected into a temporary list, so a failure partway through leaves params
            // untouched.
            List<Param> tempParams = new ArrayList<Param>(container.size());

            for (Object itemId : container.getItemIds()) {
                Item item = container.getItem(itemId);
                Param param = new Param();

                String name = (String)item.getItemProperty("name").getValue();
                // Null and empty names are both rejected; only the first failing row's message is
                // reported, because the loop stops at the throw.
                if (Strings.isNullOrEmpty(name))
                    throw new Validator.EmptyValueException("Name cannot be empty");
                param.setName(name);

                String value = (String)item.getItemProperty("value").getValue();
                if (Strings.isNullOrEmpty(value))
                    throw new Validator.EmptyValueException("Value cannot be empty");
                param.setValue(value);
                tempParams.add(param);
            }

            // The list is changed in place rather than reassigned, so whoever passed it to
            // loadParams sees the new entries.
            params.clear();
            params.addAll(tempParams);
            close();

        } catch (Validator.InvalidValueException e) {
            // On failure the dialog stays open and the rows stay as the user left them.
            app.showErrorMessage("Validation error", e.getMessage());
            return;
        }
    }

}
