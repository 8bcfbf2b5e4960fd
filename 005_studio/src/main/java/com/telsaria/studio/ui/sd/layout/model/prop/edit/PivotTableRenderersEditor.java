/*
 * Edits a pivot table's renderers in a window that has a combo box for the default renderer above
 * a table with one row per renderer. editProperty opens the window and calls editRenderers, which
 * rebuilds the type column and the container and loads the rows through setValue. Each row keeps
 * its PivotTableRenderer model in the hidden _ITEM_ column and the parsed PivotTable.Renderer in
 * the type column. commit calls buildValue, which records the default and writes each row's type
 * back into its model, then sets the result on the field.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.SelectColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRenderer;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRenderers;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;

public class PivotTableRenderersEditor extends AbstractPropertyValueEditor {

    /**
     * Receives the built value on commit; when null, commit only closes the window.
     */
    private Field field;

    /**
     * Holds the chosen default renderer; buildValue stores its toString, or an empty string when
     * nothing is chosen.
     */
    private ComboBox defaultField;

    public PivotTableRenderersEditor(App app) {
        super(app, "Renderers");
        setWidth(600, Sizeable.Unit.PIXELS);
        setHeight(400, Sizeable.Unit.PIXELS);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        // The default row goes into contentLayout before the superclass adds its content, so it
        // appears first.
        HorizontalLayout defaultLayout = new HorizontalLayout();
        defaultLayout.setSpacing(true);
        defaultLayout.setWidth(400, Sizeable.Unit.PIXELS);

        Label defaultLab = new Label("default");
        defaultLab.setWidth(60, Sizeable.Unit.PIXELS);
        defaultLayout.addComponent(defaultLab);
        defaultLayout.setComponentAlignment(defaultLab, Alignment.MIDDLE_LEFT);

        defaultField = new ComboBox();
        defaultField.addItems(PivotTable.Renderer.values());
        // Captions are each enum constant's toString, the same strings that key the options map in
        // editRenderers.
        defaultField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        defaultField.setWidth(100, Sizeable.Unit.PERCENTAGE);

        defaultLayout.addComponent(defaultField);
        defaultLayout.setExpandRatio(defaultField, 1f);

        contentLayout.addComponent(defaultLayout);

        super.initContentLayout(contentLayout, bottomLayout);

        table.setCaption("renderers");
    }

    private void editRenderers(PivotTableRenderers renderers) {
        // Removing the column first lets addGeneratedColumn run again on a later edit, since Table
        // rejects a generated column id that is already registered.
        table.removeGeneratedColumn("type");

        // Maps each renderer's toString to its constant, for the select shown in each type cell.
        Map<String, PivotTable.Renderer> options = new HashMap<>();
        for (PivotTable.Renderer r : PivotTable.Renderer.values()) {
            options.put(r.toString(), r);
        }

        table.addGeneratedColumn("type", new SelectColumnGenerator(options, false));
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);

        container.addContainerProperty("_ITEM_", PivotTableRenderer.class, null);
        container.addContainerProperty("type", PivotTable.Renderer.class, "");

        // setVisibleColumns accepts only container properties or generated columns, so _ACTIONS_
        // must already be generated by the superclass.
        table.setVisibleColumns("_ACTIONS_", "type");
        table.setColumnHeaders("", "type");

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("type", 400);

        setValue(renderers);

        editorInitialized = true;
    }


    private void setValue(PivotTableRenderers renderers) {
        container.removeAllItems();
        if (renderers != null) {
            // The stored default is a string and is parsed into a Renderer for the combo box.
            defaultField.setValue(PivotTable.Renderer.parse((String) renderers.getPropertyValue("default")));
            ancestorValue = renderers.getAncestorModel();
            int nextItemId = 0;
            // Row ids run from 0 in child order; children that are not PivotTableRenderer get no
            // row, so buildValue drops them.
            for (ValueModel model : renderers.getChildren()) {
                if (model instanceof PivotTableRenderer) {
                    nextItemId = readRenderer(nextItemId, (PivotTableRenderer) model);
                }
            }
        }
    }

    /**
     * Adds row id i and returns i + 1 for the next row. The renderer's stored type string is
     * parsed into the enum, and a listener is registered on that row's type property.
     */
    private int readRenderer(int i, PivotTableRenderer renderer) {
        Item item = container.addItem(i);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), renderer);
        FormHelper.setPropertyValue(item.getItemProperty("type"), PivotTable.Renderer.parse((String) renderer.getPropertyValue("type")));
        addPropertyListener("type", i);
        i++;
        return i;
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        app.addWindow(this);
        focus();
        editRenderers((PivotTableRenderers) value);
    }

    @Override
    protected void commit() {
        PivotTableRenderers renderers = buildValue();
        if (renderers == null) {
            return;
        }
        if (field != null) {
            field.setValue(renderers);
        }
        close();
    }

    private PivotTableRenderers buildValue() {
        PivotTableRenderers result = new PivotTableRenderers();
        result.setAncestorModel(ancestorValue);

        // A missing selection is saved as an empty string rather than null.
        String defaultValue = defaultField.getValue() != null ? defaultField.getValue().toString() : "";
        result.setPropertyValue("default", defaultValue);

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            result.getChildren().add(writeItem(item));
        }
        return result;
    }

    @Override
    protected ValueModel writeItem(Item item) {
        // Reuses the model held in _ITEM_ and writes the row's type into it, so any other
        // properties of that renderer are kept.
        PivotTableRenderer value =
                (PivotTableRenderer) item.getItemProperty("_ITEM_").getValue();
        writeProperty("type", item, value, null);
        return value;
    }

    @Override
    protected Item addNewItem() {
        // Attaching a new PivotTableRenderer gives writeItem a model to write into for rows added
        // by the user.
        Item item = super.addNewItem();
        PivotTableRenderer value = new PivotTableRenderer();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
        return item;
    }

}
