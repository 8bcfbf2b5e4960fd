/*
 * Dialog that edits a pivot table's renderer list plus its default renderer. A combo box above the
 * table offers every Renderer constant for the default. Each PivotTableRenderer child becomes a
 * numbered row whose type cell is chosen from the same constants. editProperty opens the window
 * and loads the value. commit builds a new PivotTableRenderers with the old ancestor, the
 * default's text and the written-back rows, sets it on the field and closes the window.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable.Renderer;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.SelectColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRenderer;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRenderers;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.AbstractSelect.ItemCaptionMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;

public class PivotTableRenderersEditor extends AbstractPropertyValueEditor {
    private Field field;
    /**
     * Default renderer picker; its items are the Renderer constants themselves, captioned by their
     * toString text.
     */
    private ComboBox defaultField;

    public PivotTableRenderersEditor(Project project) {
        super(project, "Renderers");
        setWidth(600, Unit.PIXELS);
        setHeight(400, Unit.PIXELS);
    }

    @Override
    protected void initContentLayout(VerticalLayout rootLayout, HorizontalLayout buttonsLayout) {
        // The default row is added to rootLayout before super builds the table, so with components
        // appended in order it sits above the table.
        HorizontalLayout defaultLayout = new HorizontalLayout();
        defaultLayout.setSpacing(true);
        defaultLayout.setWidth(400, Unit.PIXELS);
        Label lab = new Label("default");
        lab.setWidth(60, Unit.PIXELS);
        defaultLayout.addComponent(lab);
        defaultLayout.setComponentAlignment(lab, Alignment.MIDDLE_LEFT);

        defaultField = new ComboBox();
        for (Renderer renderer : Renderer.values()) {
            defaultField.addItem(renderer);
        }
        defaultField.setItemCaptionMode(ItemCaptionMode.ID_TOSTRING);
        defaultField.setWidth(100, Unit.PERCENTAGE);
        defaultLayout.addComponent(defaultField);
        defaultLayout.setExpandRatio(defaultField, 1);
        rootLayout.addComponent(defaultLayout);
        super.initContentLayout(rootLayout, buttonsLayout);
        table.setCaption("renderers");
    }

    private void editRenderers(PivotTableRenderers value) {
        // Vaadin's Table rejects adding a generated column id twice, so the old type column is
        // removed before each edit re-adds it.
        table.removeGeneratedColumn("type");
        // The type cell offers the Renderer constants keyed by their toString text, the same text
        // that buildValue stores for the default.
        Map<String, Renderer> options = new HashMap<>();
        for (Renderer referenceMode : Renderer.values()) {
            options.put(referenceMode.toString(), referenceMode);
        }
        table.addGeneratedColumn("type", new SelectColumnGenerator(options,false));
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        container.addContainerProperty("_ITEM_", PivotTableRenderer.class, null);
        container.addContainerProperty("type", Renderer.class, "");
        table.setVisibleColumns("_ACTIONS_", "type");
        table.setColumnHeaders("", "type");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("type", 400);
        setValue(value);
        editorInitialized = true;
    }

    private void setValue(PivotTableRenderers value) {
        container.removeAllItems();
        if (value == null) return;

        // The stored default text is turned back into a constant with Renderer.parse; buildValue
        // writes it out again with toString.
        defaultField.setValue(Renderer.parse((String) value.getPropertyValue("default")));
        ancestorValue = value.getAncestorModel();
        int id = 0;
        // Only PivotTableRenderer children become rows, numbered 0, 1, 2 in child order; other
        // children are skipped and use no id.
        for (ValueModel vm : value.getChildren()) {
            if(vm instanceof PivotTableRenderer) {
                id = readRenderer(id, (PivotTableRenderer) vm);
            }
        }
    }

    private int readRenderer(int id, PivotTableRenderer vm) {
        Item item = container.addItem(id);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), vm);
        FormHelper.setPropertyValue(item.getItemProperty("type"), Renderer.parse((String) vm.getPropertyValue("type")));
        addPropertyListener("type", id);
        id++;
        return id;
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        MainUi.getCurrentMainUi().addWindow(this);
        focus();
        editRenderers((PivotTableRenderers) value);
    }

    @Override
    protected void commit() {
        PivotTableRenderers buildedValue = buildValue();
        if(buildedValue == null) return;
        if (field != null)
            field.setValue(buildedValue);
        close();
    }

    private PivotTableRenderers buildValue() {
        PivotTableRenderers elem = new PivotTableRenderers();
        elem.setAncestorModel(ancestorValue);
        // When nothing is chosen in the combo, an empty string is stored as the default rather
        // than leaving the property unset.
        elem.setPropertyValue("default", defaultField.getValue() != null ? defaultField.getValue().toString() : "");
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            elem.getChildren().add(writeItem(item));
        }
        return elem;
    }

    @Override
    protected ValueModel writeItem(Item item) {
        // The type cell is written back into the renderer object kept in _ITEM_, which is either
        // the loaded one or the one addNewItem created.
        PivotTableRenderer elem = (PivotTableRenderer) item.getItemProperty("_ITEM_").getValue();
        writeProperty("type", item, elem, null);
        return elem;
    }

    @Override
    protected Item addNewItem() {
        // Each new row gets its own empty PivotTableRenderer, so writeItem always finds a model to
        // cast and fill.
        Item item = super.addNewItem();
        PivotTableRenderer elem = new PivotTableRenderer();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), elem);
        return item;
    }
}
