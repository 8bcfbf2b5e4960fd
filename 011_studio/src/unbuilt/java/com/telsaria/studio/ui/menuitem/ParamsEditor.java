/*
 * Table dialog for editing a list of name and value parameters. setParams fills a fresh container
 * from the given list and remembers that list. commit rebuilds Param objects from the rows and, if
 * every row passes, replaces the contents of that same list and closes. setParams must be called
 * before commit, which relies on the stored list.
 */
package com.telsaria.studio.ui.menuitem;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Param;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.AbstractTabularEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.data.PropertyContainer;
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

    public void setParams(List<Param> items) {
        this.params = items;

        // Generated columns are removed first because Vaadin's Table rejects a generated column id
        // added twice, so setParams can run again on the same dialog.
        table.removeGeneratedColumn("_ACTIONS_");
        table.removeGeneratedColumn("name");
        table.removeGeneratedColumn("value");

        // The actions column carries a Remove button for each row.
        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator("Remove"));
        table.setDragMode(Table.TableDragMode.NONE);

        table.addGeneratedColumn("name", new StringColumnGenerator());
        table.addGeneratedColumn("value", new StringColumnGenerator());

        // Each call starts a new container, dropping rows from any previous call.
        container = new PropertyContainer();
        table.setContainerDataSource(container);
        container.addContainerProperty("name", String.class, "");
        container.addContainerProperty("value", String.class, "");

        table.setVisibleColumns("_ACTIONS_", "name", "value");
        table.setColumnHeaders("", "name", "value");

        table.setColumnWidth("_ACTIONS_", 30);
        table.setColumnWidth("name", 260);
        table.setColumnWidth("value", 260);

        // Row ids are 0, 1, 2 and so on in list order; for example, three params become items 0, 1
        // and 2.
        int index = 0;
        for (Param param : items) {
            Item item = container.addItem(index++);
            item.getItemProperty("name").setValue(param.getName());
            item.getItemProperty("value").setValue(param.getValue());
        }
    }

    @Override
    protected void commit() {
        try {
            // Rows are collected into a separate list first, so a failing row leaves the caller's
            // list untouched.
            List<Param> result = new ArrayList<>(container.size());

            for (Object itemId : container.getItemIds()) {
                Item item = container.getItem(itemId);

                Param param = new Param();

                String name = (String) item.getItemProperty("name").getValue();
                // Both name and value must be non-empty; the first empty one stops the commit with
                // its message.
                if (Strings.isNullOrEmpty(name)) {
                    throw new Validator.EmptyValueException("Name cannot be empty");
                }
                param.setName(name);

                String value = (String) item.getItemProperty("value").getValue();
                if (Strings.isNullOrEmpty(value)) {
                    throw new Validator.EmptyValueException("Value cannot be empty");
                }
                param.setValue(value);

                result.add(param);
            }

            // The caller's list is changed in place, so whoever passed it sees the new params.
            params.clear();
            params.addAll(result);

            close();
        } catch (Validator.InvalidValueException e) {
            // On a validation failure the dialog stays open and shows a notification.
            app.showTrayNotificationWithDescription("Validation error", e.getMessage());
        }
    }

}
