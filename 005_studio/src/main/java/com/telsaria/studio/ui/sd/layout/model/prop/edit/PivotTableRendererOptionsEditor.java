/*
 * Lets the user edit a pivot table's renderer options in a window: a table of option rows, split
 * against a form for one row. editProperty opens the window and loads the value. setValue turns
 * each c3 or heatmap child into a row whose hidden _ITEM_ column holds the model itself, and
 * copies the model's size or function settings into plain string columns. createPropertiesForm
 * binds those string columns to fields. commit runs buildValue, which writes the columns back into
 * the held models through writeItem and hands a new PivotTableRendererOptions to the field.
 * setValue, the add actions and the remove handler enable or disable the two add buttons as rows
 * of each kind appear or disappear.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableC3RendererOption;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableC3RendererOptionSize;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableHeatmapRendererOption;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRendererOptions;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableValueModel;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.telsaria.studio.ui.util.MovableItemIndexedContainer;
import com.vaadin.data.Item;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.vaadin.aceeditor.AceMode;

public class PivotTableRendererOptionsEditor extends PropertyValueEditorWithSplit {
    /**
     * Container property id for the column showing each row's option kind, "c3" or "heatmap"; it
     * is the only data column the table displays.
     */
    private static final String TAG = "tag";
    private static final int TAG_WIDTH = 120;

    /**
     * Receives the built value on commit; it may be null, in which case commit only closes the
     * window.
     */
    private Field field;


    /**
     * Held as fields because setValue, the add actions and the remove handler toggle them; they
     * must exist before editRendererOptions runs, since setValue calls setEnabled on both.
     */
    private Button addC3Btn;
    private Button addHeatmapBtn;

    public PivotTableRendererOptionsEditor(App app) {
        super(app, "Renderer options");
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        properties.clear();
        app.addWindow(this);
        table.focus();
        // value must be a PivotTableRendererOptions or null; any other type fails this cast.
        editRendererOptions((PivotTableRendererOptions) value);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        super.initContentLayout(contentLayout, bottomLayout);
        // The inherited actions column is replaced so that removing a row can also re-enable the
        // add button for that row's kind.
        table.removeGeneratedColumn("_ACTIONS_");
        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator() {
            @Override
            protected void removeItem(MovableItemIndexedContainer cont, Object itemId, Table source) {
                // The option kind is read before super.removeItem runs, while the row is still in
                // the container.
                Object itemValue = cont.getItem(itemId).getItemProperty("_ITEM_").getValue();

                if (itemValue instanceof PivotTableC3RendererOption) {
                    addC3Btn.setEnabled(true);
                } else if (itemValue instanceof PivotTableHeatmapRendererOption) {
                    addHeatmapBtn.setEnabled(true);
                }

                super.removeItem(cont, itemId, source);
            }
        });
    }

    private void editRendererOptions(PivotTableRendererOptions rendererOptions) {
        // A fresh container for each edit, so rows from an earlier value do not carry over; the
        // table is pointed at it before its properties are declared.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // _ITEM_ holds the model itself, while height, width and function are string copies that
        // the form edits; only the actions and tag columns are displayed.
        container.addContainerProperty("_ITEM_", PivotTableValueModel.class, null);
        container.addContainerProperty(TAG, String.class, "");
        container.addContainerProperty("height", String.class, "");
        container.addContainerProperty("width", String.class, "");
        container.addContainerProperty("function", String.class, "");

        table.setVisibleColumns("_ACTIONS_", TAG);
        table.setColumnHeaders("", "tag");

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth(TAG, TAG_WIDTH);
        setValue(rendererOptions);

        // With at least one row the first one starts selected; with no children the table is left
        // without a selection.
        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }
    }

    /**
     * Row ids run from 0 in child order. Children that are neither c3 nor heatmap options get no
     * row, so buildValue drops them. When value is null, both add buttons are enabled.
     */
    private void setValue(PivotTableRendererOptions value) {
        container.removeAllItems();
        if (value != null) {
            // Kept so buildValue can give the rebuilt value the same ancestor.
            ancestorValue = value.getAncestorModel();
            int nextItemId = 0;
            boolean hasC3Option = false;
            boolean hasHeatmapOption = false;
            for (ValueModel model : value.getChildren()) {
                if (model instanceof PivotTableC3RendererOption) {
                    PivotTableC3RendererOption c3Option = (PivotTableC3RendererOption) model;
                    nextItemId = readC3RendererOption(nextItemId, c3Option);
                    hasC3Option = true;
                } else if (model instanceof PivotTableHeatmapRendererOption) {
                    PivotTableHeatmapRendererOption heatmapOption = (PivotTableHeatmapRendererOption) model;
                    nextItemId = readHeatmapRendererOption(nextItemId, heatmapOption);
                    hasHeatmapOption = true;
                }
            }
            addC3Btn.setEnabled(!hasC3Option);
            addHeatmapBtn.setEnabled(!hasHeatmapOption);
        } else {
            ancestorValue = null;
            addC3Btn.setEnabled(true);
            addHeatmapBtn.setEnabled(true);
        }
    }

    /**
     * Adds row id i for a c3 option and returns i + 1 for the next row, so 0 in gives row 0 and 1
     * out. The first child is taken as the size and must be a PivotTableC3RendererOptionSize for
     * the cast to hold; with no children, height and width keep their empty defaults.
     */
    private int readC3RendererOption(int i, PivotTableC3RendererOption c3Option) {
        Item item = container.addItem(i);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), c3Option);
        FormHelper.setPropertyValue(item.getItemProperty(TAG), "c3");
        PivotTableC3RendererOptionSize size = (PivotTableC3RendererOptionSize) c3Option.getChildren().stream()
                .findFirst().orElse(null);
        if (size != null) {
            // Null size values become empty strings, so the text fields never receive null.
            FormHelper.setPropertyValue(item.getItemProperty("height"),
                    Strings.nullToEmpty((String) size.getPropertyValue("height"))
            );
            FormHelper.setPropertyValue(item.getItemProperty("width"),
                    Strings.nullToEmpty((String) size.getPropertyValue("width"))
            );
        }
        i++;
        return i;
    }

    /**
     * Same scheme as readC3RendererOption: row id i, returns i + 1. The first child must be a
     * PivotTableFunction, and only its "function" property is copied, with null turned into an
     * empty string.
     */
    private int readHeatmapRendererOption(int i, PivotTableHeatmapRendererOption heatmapOption) {
        Item item = container.addItem(i);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), heatmapOption);
        FormHelper.setPropertyValue(item.getItemProperty(TAG), "heatmap");
        PivotTableFunction function = (PivotTableFunction) heatmapOption.getChildren().stream().findFirst().orElse(null);
        if (function != null) {
            FormHelper.setPropertyValue(item.getItemProperty("function"),
                    Strings.nullToEmpty((String) function.getPropertyValue("function"))
            );
        }
        i++;
        return i;
    }

    @Override
    protected void commit() {
        // If any form field fails to commit, the window stays open and nothing is written.
        if (!commitFields()) {
            return;
        }
        PivotTableRendererOptions value = buildValue();
        if (field != null) {
            FormHelper.setPropertyValue(field, value);
        }
        close();
    }

    /**
     * Makes a new PivotTableRendererOptions with the loaded ancestor and one child per row, in
     * container order. The children are the same option models that were loaded or added, changed
     * in place by writeItem.
     */
    protected PivotTableRendererOptions buildValue() {
        PivotTableRendererOptions result = new PivotTableRendererOptions();
        result.setAncestorModel(ancestorValue);
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            result.getChildren().add(writeItem(item));
        }
        return result;
    }

    @Override
    protected PivotTableValueModel writeItem(Item item) {
        // Stays null when _ITEM_ is neither option kind.
        PivotTableValueModel result = null;
        if (item.getItemProperty("_ITEM_").getValue() instanceof PivotTableC3RendererOption) {
            PivotTableC3RendererOption c3Option =
                    (PivotTableC3RendererOption) item.getItemProperty("_ITEM_").getValue();
            PivotTableC3RendererOptionSize size;
            // A c3 option without a size child gets a new one appended, so an option added through
            // the button still has somewhere to hold height and width.
            Optional<?> sizeOptional = c3Option.getChildren().stream().findFirst();
            if (sizeOptional.isPresent()) {
                size = (PivotTableC3RendererOptionSize) sizeOptional.get();
            } else {
                size = new PivotTableC3RendererOptionSize();
                c3Option.getChildren().add(size);
            }
            // The row's height and width strings are handed to writeProperty with the size model
            // as the target.
            writeProperty("height", item, size, null);
            writeProperty("width", item, size, null);
            result = c3Option;
        } else if (item.getItemProperty("_ITEM_").getValue() instanceof PivotTableHeatmapRendererOption) {
            PivotTableHeatmapRendererOption heatmapOption =
                    (PivotTableHeatmapRendererOption) item.getItemProperty("_ITEM_").getValue();
            PivotTableFunction function;
            Optional<?> functionOptional = heatmapOption.getChildren().stream().findFirst();
            if (functionOptional.isPresent()) {
                function = (PivotTableFunction) functionOptional.get();
            } else {
                // The new function is named colorScaleGeneratorFunction, the same text used as the
                // field caption in createPropertiesForm.
                function = new PivotTableFunction("colorScaleGeneratorFunction");
                heatmapOption.getChildren().add(function);
            }
            writeProperty("function", item, function, null);
            result = heatmapOption;
        }
        return result;
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);
        FormGridLayout container = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();
        // c3 rows get text fields for height and width, heatmap rows get one code editor, and any
        // other row gets an empty form.
        if (item.getItemProperty("_ITEM_").getValue() instanceof PivotTableC3RendererOption) {
            container.addField(fieldGroup.buildAndBind("height", "height", TextField.class));
            container.addField(fieldGroup.buildAndBind("width", "width", TextField.class));
        } else if (item.getItemProperty("_ITEM_").getValue() instanceof PivotTableHeatmapRendererOption) {
            // buildAndBind takes caption, property id and field type, so this editor is captioned
            // colorScaleGeneratorFunction and bound to the function column; it is set up for
            // multi-line JavaScript with no gutter, 245 pixels high.
            CodeEditor functionField = fieldGroup.buildAndBind("colorScaleGeneratorFunction", "function", CodeEditor.class);
            functionField.setMode(AceMode.javascript);
            functionField.setSingleRowMode(false);
            functionField.setShowGutter(false);
            functionField.setHeight(245, Sizeable.Unit.PIXELS);
            functionField.setStyleName("editor-with-focus");

            container.addField(functionField);
        }
        return form;
    }

    @Override
    protected List<String> getKnownAttributes() {
        return Collections.emptyList();
    }

    @Override
    protected void initSplit(VerticalLayout contentLayout) {
        super.initSplit(contentLayout);
        // Fixes the split 200 pixels from the first side; false means the position is not measured
        // from the opposite end.
        hSplit.setSplitPosition(200, Sizeable.Unit.PIXELS, false);
    }

    @Override
    protected AbstractOrderedLayout createTableButtons() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        // The add actions create a row of that kind; setValue and the remove handler decide later
        // whether each button stays enabled.
        addC3Btn = new StudioButton("Add c3 option");
        addC3Btn.setIcon(FontAwesome.PLUS);
        addC3Btn.addStyleName("borderless");
        addC3Btn.addClickListener(event -> addNewC3Item());
        layout.addComponent(addC3Btn);

        addHeatmapBtn = new StudioButton("Add heatmap option");
        addHeatmapBtn.setIcon(FontAwesome.PLUS);
        addHeatmapBtn.addStyleName("borderless");
        addHeatmapBtn.addClickListener(event -> addNewHeatmapItem());
        layout.addComponent(addHeatmapBtn);

        return layout;
    }

    private void addNewC3Item() {
        Item item = addNewItem();
        // Disabling the button stops a second c3 row from being added until this one is removed,
        // when the remove handler enables it again.
        addC3Btn.setEnabled(false);

        // The new option has no size child yet; writeItem appends one at commit.
        PivotTableC3RendererOption value = new PivotTableC3RendererOption();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
        FormHelper.setPropertyValue(item.getItemProperty(TAG), "c3");
    }

    private void addNewHeatmapItem() {
        Item item = addNewItem();
        addHeatmapBtn.setEnabled(false);

        // The heatmap option also starts with no function child; writeItem creates it at commit.
        PivotTableHeatmapRendererOption value = new PivotTableHeatmapRendererOption();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
        FormHelper.setPropertyValue(item.getItemProperty(TAG), "heatmap");
    }


}
