/*
 * Edits a JsDependencies value as a table with one row per dependency, each row holding a path and
 * a type chosen from JAVASCRIPT or STYLESHEET. editProperty stores the commit listener, shows the
 * window and then rebuilds the table from the given value. commit turns the rows back into a new
 * JsDependencies, hands it to the listener and closes the window. Each row keeps its JsDependency
 * model under the hidden "_ITEM_" property, so writing a row back fills that model rather than
 * building a new one.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.SelectColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.JsDependencies;
import com.telsaria.studio.ui.sd.layout.model.prop.value.JsDependency;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JsDependenciesEditor extends AbstractPropertyValueEditor {
    private CommitListener commitListener;

    public JsDependenciesEditor(Project project) {
        super(project, "Dependencies");
    }

    /**
     * Vaadin's addGeneratedColumn rejects an id that is already registered, so the old generators
     * are removed first when the same editor is opened again.
     */
    private void editPropertiesList(JsDependencies value) {
        table.removeGeneratedColumn("path");
        table.removeGeneratedColumn("type");
        table.addGeneratedColumn("path", new StringColumnGenerator());
        table.addGeneratedColumn("type", new SelectColumnGenerator(Arrays.asList("JAVASCRIPT", "STYLESHEET"), false));
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // A fresh container replaces any rows from an earlier edit. "_ITEM_" carries the model
        // object, and "path" and "type" carry editable strings that default to "".
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        container.addContainerProperty("_ITEM_", JsDependency.class, null);
        container.addContainerProperty("path", String.class, "");
        container.addContainerProperty("type", String.class, "");

        table.setVisibleColumns("_ACTIONS_", "path", "type");
        table.setColumnHeaders("", "path", "type");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("path", 400);
        table.setColumnWidth("type", 150);

        setValue(value);
        editorInitialized = true;
    }

    private void setValue(JsDependencies value) {
        container.removeAllItems();
        if (value == null)
            return;

        // Item ids run from 0 in child order, and children that are not JsDependency use no id:
        // children [dependency, other, dependency] give ids 0 and 1.
        int counter = 0;
        for (ValueModel propertyModel : value.getChildren()) {
            if (propertyModel instanceof JsDependency) {
                counter = readProperty(counter, (JsDependency) propertyModel);
            }
        }
    }

    /**
     * Returns the next free id, so the caller threads the counter through the loop. A null path or
     * type is shown as "".
     */
    private int readProperty(int counter, JsDependency value) {
        Item item = container.addItem(counter);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
        FormHelper.setPropertyValue(item.getItemProperty("path"), Strings.nullToEmpty((String) value.getPropertyValue("path")));
        FormHelper.setPropertyValue(item.getItemProperty("type"), Strings.nullToEmpty((String) value.getPropertyValue("type")));
        counter++;
        return counter;
    }

    @Override
    protected void commit() {
        // Without a commit listener, commit does nothing and the window stays open.
        if (commitListener == null)
            return;

        JsDependencies value = buildValue();
        if (value != null) {
            commitListener.commitValue(value);
            close();
        }
    }

    /**
     * Rows are written in container order, each row's model is filled from its cells and added to
     * the new value, and a failed validate returns null, which makes commit keep the window open.
     */
    private JsDependencies buildValue() {
        JsDependencies value = new JsDependencies();
        value.setAncestorModel(ancestorValue);
        List<JsDependency> dependencies = new ArrayList<>();
        for (Object id : container.getItemIds()) {
            Item item = container.getItem(id);
            if (!validate(item))
                return null;

            JsDependency model = (JsDependency) writeItem(item);
            value.getChildren().add(model);
        }

        return value;
    }


    private boolean validate(Item item) {
        return true;
    }

    /**
     * The listener is stored before the window opens, and the rows are loaded only after the
     * window has been added and focused.
     */
    public void editProperty(Object propertyValue, CommitListener commitListener) {
        this.commitListener = commitListener;
        MainUi.getCurrentMainUi().addWindow(this);
        focus();
        editPropertiesList((JsDependencies) propertyValue);
    }

    /**
     * Copies the row's path and type cells into the model kept in "_ITEM_" and returns that model.
     */
    protected ValueModel writeItem(Item item) {
        JsDependency model = (JsDependency) item.getItemProperty("_ITEM_").getValue();
        writeProperty("path", item, model, null);
        writeProperty("type", item, model, null);
        return model;
    }

    /**
     * Each new row gets an empty JsDependency, so writeItem always has a model to fill.
     */
    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();
        JsDependency model = new JsDependency();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), model);
        return item;
    }

    @Override
    public void setTitle(String title) {
        setCaption(title);
    }
}
